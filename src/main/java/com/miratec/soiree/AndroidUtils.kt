/*
 * Small helpers over an Android Context: showing toasts, reading screen metrics, looking up
 * application meta-data from the manifest, and formatting an integer amount of hundredths as a
 * decimal string.
 */
package com.miratec.soiree

import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast

fun isStringEmpty(s:String?):Boolean{
    return s==null||s.length==0
}

fun showToast(context: Context,res:Int){
    Toast.makeText(context,context.resources.getText(res),Toast.LENGTH_SHORT).show();
}
fun showToastText(context: Context,s:String?){
    // Null or empty text shows no toast at all.
    if(!isStringEmpty(s)){
        Toast.makeText(context,s,Toast.LENGTH_SHORT).show();
    }
}

fun getUmengChannel(context: Context):String{
    // When the key is missing or the lookup fails, getMetaData returns null, so the channel falls
    // back to "test".
    var data= getMetaData(context, "UMENG_CHANNEL")
    if(data==null){
        data="test";
    }
    return data;
}

fun getDensity(context:Context):Float{
    return context.resources.displayMetrics.density
}

/**
 * Any value type stored under the key is turned into a string with toString; a missing key,
 * missing meta-data or NameNotFoundException all give null.
 */
fun getMetaData(context: Context, metaKey: String): String? {
    var data: String? = null
    try {
        val ai = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        val bundle = ai?.metaData
        val value = if (ai != null && bundle != null) bundle.get(metaKey) else null
        data = value?.toString()
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }

    return data
}

fun getScreenWidth(context: Context): Int {
    return context.resources.displayMetrics.widthPixels
}

/**
 * Splits the amount into whole units and hundredths and pads the hundredths to two digits, e.g.
 * 1205 gives 12 and 5, so the result is "12.05".
 */
fun formatPrice(price:Int ):String {
    val yuan = price / 100
    val fen = price % 100
    return yuan.toString() + "." + if (fen < 10) "0$fen" else fen
}
