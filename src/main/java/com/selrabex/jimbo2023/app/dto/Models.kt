/*
 * Nests servers with address strings in locations inside operator entries.
 */
package com.selrabex.jimbo2023.app.dto

class OperatorModel(val countries: List<LocationModel>)

class LocationModel(val servers: List<ServerModel>)

class ServerModel(val address: String)
