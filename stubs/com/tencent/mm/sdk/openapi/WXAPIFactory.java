/*
 * Stand-in for the sign-in SDK (the sign-in service and its app are not rebuilt here). sendReq
 * answers at once as the sign-in app does after the user agrees: it starts the app's
 * wxapi.WXEntryActivity with an intent that handleIntent turns into onResp, carrying the request's
 * state and a fresh one-time code. The code names the signed-in account, "reader" unless the
 * system property playbook.signin.account says another.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

public class WXAPIFactory {

    public static final String EXTRA_ERR_CODE = "_signin_err_code";
    public static final String EXTRA_CODE = "_signin_code";
    public static final String EXTRA_STATE = "_signin_state";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String mAppId = appId;

            @Override
            public boolean registerApp(String id) {
                mAppId = id;
                return id != null;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (mAppId == null || !(req instanceof SendAuth.Req)) {
                    return false;
                }
                String account = System.getProperty("playbook.signin.account", "reader");
                Intent answer = new Intent();
                answer.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
                answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                answer.putExtra(EXTRA_ERR_CODE, 0);
                answer.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                answer.putExtra(EXTRA_CODE, account + ":" + UUID.randomUUID());
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                resp.state = intent.getStringExtra(EXTRA_STATE);
                resp.code = intent.getStringExtra(EXTRA_CODE);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
