// Stand-in for the Tencent XG push SDK's notification shown result; the app reads nothing of it.
package com.tencent.android.tpush;

/**
 * This stub has no fields, unlike the XG SDK's shown result.
 */
public class XGPushShowedResult {
}
