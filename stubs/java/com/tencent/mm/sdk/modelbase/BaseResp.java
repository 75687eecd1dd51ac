// Stand-in for the WeChat SDK (com.tencent.mm.sdk): WeChat's answer to the app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
}
