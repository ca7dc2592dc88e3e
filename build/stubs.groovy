// Runs in generate-sources after aars.groovy: puts stubs/ on the class paths and readies the server stand-in's TLS.
def base = project.basedir
def target = new File(project.build.directory)
project.addCompileSourceRoot(new File(base, 'stubs/lib').path)          // library stand-ins, built into the app
project.addTestCompileSourceRoot(new File(base, 'stubs/server').path)   // server stand-in, for tests and the start
project.addTestCompileSourceRoot(new File(base, 'stubs/device').path)   // the device's media store, for tests and the start
project.addTestCompileSourceRoot(new File(base, 'start').path)          // the start program

// a certificate for the four host names, and a hosts file pointing them at this machine
def jks = new File(target, 'stub.jks')
if (!jks.exists()) {
  def p = ['keytool', '-genkeypair', '-alias', 'stub', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
           '-dname', 'CN=stub', '-ext', 'SAN=dns:app-api.backend.example,dns:api.jisuapi.com,dns:api.kuyinyun.com,dns:iring.diyring.cc',
           '-keystore', jks.path, '-storepass', 'changeit', '-keypass', 'changeit'].execute()
  p.waitForProcessOutput(System.out, System.err)
  if (p.exitValue() != 0) throw new IllegalStateException('keytool failed')
}
new File(target, 'hosts').text = '127.0.0.1 localhost app-api.backend.example api.jisuapi.com api.kuyinyun.com iring.diyring.cc\n'
def args = new File(target, 'robolectric-run.args')
args.text = project.properties['stub.tls'].split(' ').collect { it.replace('${project.build.directory}', target.path) }.join('\n') + '\n' + args.text
