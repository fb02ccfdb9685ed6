/*
 * Turns a Trace into a JSON event string by reading its fields through reflection, each keyed by
 * its JsonName annotation, then adding Environment values, a random uuid and a timestamp. setTrace
 * and getEnvironment both put Environment.sdkExtProps under an extProps object, and setTrace also
 * nests the trace's cpExtProps there, parsed from text into a JSON object when it can be.
 * deviceInfo reports identifiers from Device, and the remaining methods log the JsonName
 * annotations found on a Trace's class, fields, methods or parameters.
 */
package com.draviza.sdk.analytics.util

import com.draviza.sdk.analytics.annotation.JsonName
import com.draviza.sdk.analytics.model.Environment
import com.draviza.sdk.analytics.model.Trace
import com.draviza.sdk.model.Device
import com.draviza.sdk.util.LogUtil
import java.util.Date
import java.util.UUID
import org.json.JSONObject

object TraceUtil {
    fun setTrace(trace: Trace):String{
        val jsonObject = JSONObject()
        // Each declared field of the Trace class becomes one key named by its JsonName annotation;
        // in org.json a null value removes that key instead of storing null.
        trace.javaClass.declaredFields.forEach {
            it.isAccessible = true
            val annotation = it.getAnnotation(JsonName::class.java)
            val value = it.get(trace)
            //hard code for cpExtProps
            if(annotation?.name == "cpExtProps"){
                val extProps = JSONObject().apply {
                    put("cpExtProps", value)
                }
                jsonObject.put("extProps",extProps)
            }else{
                jsonObject.put(annotation?.name,value)
            }
        }
        // Runs after the fields, so an environment key, and then uuid and timestamp, replace any
        // field value with the same name, since put overwrites.
        setEnvironment(jsonObject)
        jsonObject.put("uuid",UUID.randomUUID())
        jsonObject.put("timestamp",Date().time)
        //hard code for format
        try {
            (jsonObject["extProps"] as JSONObject).apply {
                put("cpExtProps",JSONObject(get("cpExtProps") as String))
            }
        }catch (e:Exception){}
        return jsonObject.toString()
    }

    private fun setEnvironment(jsonObject: JSONObject){
        jsonObject.run{
            put("gameId",Environment.gameId)
            put("packageId",Environment.packageId)
            put("channel",Environment.channel)
            put("packageName", Environment.packageName)
            put("clientVersion", Environment.clientVersion)
            put("serverVersion", Environment.serverVersion)
            put("sdkVersion", Environment.sdkVersion)
            put("adId",Environment.adId)
            put("deviceId", Environment.deviceId)
            put("deviceModel", Environment.deviceModel)
            put("resolution", Environment.resolution)
            put("os", Environment.os)
            put("osVersion", Environment.osVersion)
            put("rooted", Environment.rooted)
            put("distributor", Environment.distributor)
            put("mac", Environment.mac)
            put("network",Environment.network)
        }
        //hard code for format
        if(Environment.sdkExtProps.isEmpty())  Environment.sdkExtProps = "{}"
        // True when setTrace stored cpExtProps, so sdkExtProps joins that object instead of
        // replacing it.
        if(jsonObject.has("extProps")){
            (jsonObject["extProps"] as JSONObject).apply {
                put("sdkExtProps",JSONObject(Environment.sdkExtProps))
            }
        }else{
            val extProps = JSONObject().apply {
                put("sdkExtProps",JSONObject(Environment.sdkExtProps))
            }
            jsonObject.put("extProps",extProps)
        }
    }

    fun getEnvironment():String{
        JSONObject().apply {
            put("gameId",Environment.gameId)
            put("packageId",Environment.packageId)
            put("channel",Environment.channel)
            put("packageName", Environment.packageName)
            put("clientVersion", Environment.clientVersion)
            put("serverVersion", Environment.serverVersion)
            put("sdkVersion", Environment.sdkVersion)
            put("adId",Environment.adId)
            put("deviceId", Environment.deviceId)
            put("deviceModel", Environment.deviceModel)
            put("resolution", Environment.resolution)
            put("os", Environment.os)
            put("osVersion", Environment.osVersion)
            put("rooted", Environment.rooted)
            put("distributor", Environment.distributor)
            put("mac", Environment.mac)
            put("network",Environment.network)
        }.also {
            //hard code for format
            if(Environment.sdkExtProps.isEmpty())  Environment.sdkExtProps = "{}"
            // The object was just built from the environment keys alone, so it never has extProps
            // here and the else branch always builds a fresh one.
            if(it.has("extProps")){
                (it["extProps"] as JSONObject).apply {
                    put("sdkExtProps",JSONObject(Environment.sdkExtProps))
                }
            }else{
                val extProps = JSONObject().apply {
                    put("sdkExtProps",JSONObject(Environment.sdkExtProps))
                }
                it.put("extProps",extProps)
            }
            // This return inside also ends getEnvironment with the finished string.
            return it.toString()
        }
    }

    fun deviceInfo():String{
        JSONObject().apply {
            put("googleAdId", Device.googleAdId)
            put("imei", Device.imei)
            put("androidId", Device.androidId)
            put("serial",Device.serial)
            put("dev-uuid", Device.uuid)
        }.also {
            return it.toString()
        }
    }

    fun multiTransmit(){
        TransmitUtil.multiTransmit()
    }

    fun test(trace: Trace){
        val jsonObject = JSONObject()
        trace.javaClass.declaredFields.forEach {
            it.isAccessible = true
            val annotation = it.getAnnotation(JsonName::class.java)
            val value = it.get(trace)
            jsonObject.put(annotation?.name,value)
        }
    }

    fun getClassAnnotaion(trace: Trace){
        LogUtil.i(trace.javaClass.getAnnotation(JsonName::class.java)?.name.toString())
    }

    fun getFieldAnnotaion(trace: Trace){
        trace.javaClass.declaredFields.forEach {
            it.isAccessible = true
            val annotation = it.getAnnotation(JsonName::class.java)
            LogUtil.i("${annotation?.name},${it.get(trace)}")
        }
    }

    fun getFunctionAnnotaion(trace: Trace){
        trace.javaClass.declaredMethods.forEach {
            it.isAccessible = true
            val annotation = it.getAnnotation(JsonName::class.java)
            LogUtil.i(annotation?.name.toString())
        }
    }

    fun getParameterAnnotaion(trace: Trace){
        // getDeclaredMethod throws NoSuchMethodException when the Trace class declares no
        // eat(String, String); each parameter's annotations are scanned and only JsonName ones are
        // logged.
        trace.javaClass.getDeclaredMethod("eat", String::class.java,String::class.java).apply {
            parameterAnnotations.forEach {
                it.forEach {i ->
                    if(i is JsonName)
                        LogUtil.i(i.name)
                }
            }
        }
    }
}
