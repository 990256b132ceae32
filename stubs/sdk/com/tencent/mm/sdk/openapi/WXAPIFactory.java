// Stand-in for the old WeChat SDK: WeChat is not installed here, so registering and requests
// fail. handleIntent reads an answer as WeChat would send it to the app's entry activity:
// extras EXTRA_COMMAND (ConstantsAPI.COMMAND_SENDAUTH or COMMAND_PAY_BY_WX), EXTRA_ERR_CODE and,
// for sign-in, EXTRA_CODE.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
	public static final String EXTRA_COMMAND = "wx_command", EXTRA_ERR_CODE = "wx_err_code", EXTRA_CODE = "wx_code";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return false;
			}

			public boolean isWXAppInstalled() {
				return false;
			}

			public boolean isWXAppSupportAPI() {
				return false;
			}

			public int getWXAppSupportAPI() {
				return 0;
			}

			public boolean sendReq(BaseReq req) {
				return false;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				BaseResp resp;
				switch (intent.getIntExtra(EXTRA_COMMAND, 0)) {
				case ConstantsAPI.COMMAND_SENDAUTH:
					resp = new SendAuth.Resp();
					((SendAuth.Resp) resp).code = intent.getStringExtra(EXTRA_CODE);
					break;
				case ConstantsAPI.COMMAND_PAY_BY_WX:
					resp = new PayResp();
					break;
				default:
					return false;
				}
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
