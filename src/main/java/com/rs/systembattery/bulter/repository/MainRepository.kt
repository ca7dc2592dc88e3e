/*
 * Holds a DataSource and defines no methods of its own.
 */
package com.rs.systembattery.bulter.repository

class MainRepository (
        private val mainDatasource: DataSource
){

}
