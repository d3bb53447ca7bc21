/*
 * Starts an OpenAuthTask account-auth request from the current UTSAndroid activity. It turns the
 * result bundle into a response passed to resolve or reject. The JS entry point wraps the JSON
 * options' callbacks into plain functions and forwards them to the same routine. An exception
 * while starting the task or reading the result becomes a response with resultCode -1 and a call
 * to reject.
 */
package uts.sdk.modules.ohyesAlipayOauth

import android.os.Bundle

import com.alipay.sdk.app.OpenAuthTask

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

val getUTSAlipayOauthCode = fun(options: UTSAlipayOAuthOptions): Unit {
    try {
        // A null activity throws here and is caught below, ending in reject with the "SDK 错误"
        // status.
        val activity = UTSAndroid.getUniActivity()!!
        
        // 准备授权参数
        val authParams = HashMap<String, String>()
        // The caller's url is the only parameter passed to the task.
        authParams.put("url", options.url)
        
        // 创建回调监听器
        val listener = object : OpenAuthTask.Callback {
            override fun onResult(resultCode: Int, resultStr: String?, bundle: Bundle?) {
                try {
                    // 从 Bundle 中获取授权信息
                    val appId = bundle?.getString("app_id")
                    val authCode = bundle?.getString("auth_code")
                    val resultStatus = bundle?.getString("result_code")
                    val scope = bundle?.getString("scope")
                    val state = bundle?.getString("state")
                    val authStatus = bundle?.getString("authStatus")
                    
                    // 构建响应对象
                    val response = UTSAlipayOAuthResponse(
                        resultCode = resultCode,
                        appId = appId,
                        scope = scope,
                        state = state,
                        authCode = authCode,
                        authStatus = authStatus,
                        resultStatus = resultStatus
                    )
                    
                    // 根据结果调用不同的回调
                    if (authCode == null) {
                        // A missing auth_code, including the case of a null bundle, counts as
                        // failure even when the other fields are present.
                        options.reject(response)
                    } else {
                        options.resolve(response)
                    }
                } catch (e: Throwable) {
                    // 处理异常情况
                    val errorResponse = UTSAlipayOAuthResponse(resultCode = -1, authStatus = "SDK 回调错误")
                    options.reject(errorResponse)
                }
            }
        }
        
        // 执行授权任务
        val task = OpenAuthTask(activity)
        task.execute(
            options.scheme,
            OpenAuthTask.BizType.AccountAuth,
            authParams,
            listener,
            true
        )
        
    } catch (e: Throwable) {
        // 全局异常捕获
        console.error("Alipay Auth Error:", e)
        val errorResponse = UTSAlipayOAuthResponse(resultCode = -1, authStatus = "SDK 错误")
        options.reject(errorResponse)
    }
}


fun getUTSAlipayOauthCodeByJs(options: UTSAlipayOAuthOptionsJSONObject) {
    // These adapters let the shared routine call the JSON object's UTSCallback fields with the
    // response.
    val cb = fun(res: UTSAlipayOAuthResponse) {
        options.resolve(res)
    }
    val err = fun(res: UTSAlipayOAuthResponse) {
        options.reject(res)
    }
    // Reading an unset lateinit field throws here, before the routine's try, so that error reaches
    // the caller instead of reject.
    getUTSAlipayOauthCode(UTSAlipayOAuthOptions(url = options.url, scheme = options.scheme, resolve = cb, reject = err))
}
