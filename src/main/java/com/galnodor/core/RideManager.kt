/*
 * Holds one shared in-memory cache of a ride and its driver, filled through Ride.getById and
 * Driver.getById. getRideById and getDriverByRide fetch again only when the requested id differs
 * from the cached one. getCurrentRide returns whatever ride was last stored. Failures are printed
 * and returned as null.
 */
package com.galnodor.core

import com.galnodor.models.Driver
import com.galnodor.models.Ride

interface RideManager{

    suspend fun getCurrentRide():Ride?

    suspend fun getRideById(id:String):Ride?

    suspend fun getDriverByRide(id:String): Driver?


    private class RideManagerImpl:RideManager{
        // Null until getRideById stores a ride.
        private var currentRide:Ride? = null
        private var currentDriver:Driver? = null

        override suspend fun getCurrentRide(): Ride? {
            return currentRide
        }

        override suspend fun getRideById(id: String): Ride? {
            try {
                // The cached ride is reused only when its objectId matches. If the fetch throws,
                // the assignment is skipped and the old ride stays cached.
                currentRide = if(currentRide != null && currentRide!!.objectId == id){
                    currentRide
                }else{
                    Ride.getById(id)
                }
                return currentRide
            }catch (e:Exception){
                e.printStackTrace()
                return null
            }
        }

        override suspend fun getDriverByRide(id: String): Driver? {
            try {
                // The driver of the ride fetched for this id; none when that fetch fails or finds
                // no ride, or when the ride has no driver yet.
                val ride = getRideById(id)
                // The comparison uses the driver id of the ride just looked up, so a change of
                // driver forces a new fetch.
                currentDriver = if(currentDriver != null && currentDriver!!.objectId == ride?.driver?.objectId){
                    currentDriver
                }else{
                    if(ride != null && ride.driver != null && ride.driver?.objectId != null){
                        Driver.getById(ride.driver!!.objectId!!)
                    }else{
                        null
                    }

                }
                return currentDriver
            }catch (e:Exception){
                e.printStackTrace()
                return null
            }
        }

    }

    companion object {
        private var instance: RideManagerImpl? = null
        /**
         * Synchronized so that concurrent first calls cannot create two instances. The instance is
         * never cleared.
         */
        @Synchronized fun getInstance(): RideManager{
            if (instance==null){
                instance = RideManagerImpl()
            }
            return instance!!
        }
    }
}
