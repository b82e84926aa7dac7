/*
 * Exposes the text-to-speech plugin as top-level functions, each of which creates a new TtsSDK and
 * forwards its arguments to it. Model download also receives the current uni-app activity. The
 * ByJs variants only delegate to the plain functions, except that startConvertByJs first turns a
 * JSON options object into TTSOptions. A conversion's result reaches the caller through
 * UTSTTSResultCallback rather than a return value.
 */
package uts.sdk.modules.ttTtsPlugin

import com.dc_2
import com.xt.ddttssdk.api.TtsSDK
import io.dcloud.uts.UTSAndroid

fun setResourceJson(jsonString:String){
    TtsSDK().setResourceString(jsonString)
}

fun setPrivateDownloadServer(
    downloadUrl: String, 
    modelName: String
){
   
    TtsSDK().setPrivateDownloadServer(downloadUrl,modelName
    )
}

fun checkAndDownloadModel(showToastStatus: Boolean):Boolean{
    return TtsSDK().checkAndDownloadModel(UTSAndroid.getUniActivity(),showToastStatus)
}



fun getDownloadModelStatusInfo(): String {
    return  TtsSDK().getModelState()
}

fun needSupportEnglish(supportEn: Boolean){
    TtsSDK().needSupportEnglish(supportEn)
}

fun startConvert(text: String, id: Int, speed: Double ,options:TTSOptions){
    // TtsHelper.convertTextPlayAudio returns without doing anything unless dc_2.a equals 3600, so
    // this assignment must come before the conversion starts.
    dc_2.a = 3600
    TtsSDK().startConvert(text,id,speed,UTSTTSResultCallback(options))
}

fun getTTSAudioFile(): String{
    return TtsSDK().getTTSAudioFile()
}

fun stopConvert(){
    TtsSDK().stopConvert()
}

  fun setResourceJsonByJs(jsonString:String){
    setResourceJson(jsonString)
}

fun setPrivateDownloadServerByJs(
    downloadUrl: String, 
    modelName: String
){
    setPrivateDownloadServer(downloadUrl, modelName)
}

fun checkAndDownloadModelByJs(showToastStatus: Boolean):Boolean{
    return checkAndDownloadModel(showToastStatus)
}

fun getDownloadModelStatusInfoByJs(): String {
    return getDownloadModelStatusInfo()
}

fun needSupportEnglishByJs(supportEn: Boolean){
    needSupportEnglish(supportEn)
}

/**
 * Wraps the JSON object's complete in a lambda; if complete is null, invoking the wrapper does
 * nothing.
 */
fun startConvertByJs(text: String, id: Int, speed: Double ,options:TTSOptionsJSONObject){
    startConvert(text,id,speed, TTSOptions(complete = {res->
        options.complete?.invoke(res)
    }))
}

fun getTTSAudioFileByJs(): String{
    return getTTSAudioFile()
}

fun stopConvertByJs(){
    stopConvert()
}
