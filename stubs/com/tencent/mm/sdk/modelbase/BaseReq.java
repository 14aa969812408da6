/*
 * Stand-in for the sign-in SDK's request base (the sign-in service is not rebuilt here).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
