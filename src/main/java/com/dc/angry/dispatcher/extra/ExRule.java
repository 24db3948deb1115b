/*
 * Turns any `Throwable` into the JSON string returned to callbacks. Non-`DcEx` errors are wrapped
 * first. The `DcEx` cause chain is then walked to collect codes and the innermost plugin code and
 * message. An exposed `"code"` is picked by exception family and internal code, and a message is
 * built that carries the plugin code and code stack. Each dump also queues an interaction record
 * to the backend log service.
 */
package com.dc.angry.dispatcher.extra;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.aop.interfaces.IInvokeHandler;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IAccountService;
import com.dc.angry.api.service.external.IAdService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.ex.IExRule;
import com.dc.angry.utils.common.ExHandleUtils;
import com.dc.angry.utils.common.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ExRule implements IExRule {
    /**
     * Resolved on first use by `getBackendLogService`, not at construction.
     */
    private IBackendLogService mBackendLogService;

    @Override
    public String getStack(Throwable ex) {
        return ExHandleUtils.exMsg(ex);
    }

    /**
     *  Dump `本地异常` to `回调异常`
     *
     */
    @Override
    public String dump(Throwable ex) {
        JSONObject jsonObject = new JSONObject();
        JSONObject extra = new JSONObject();


        // region 1. 将非 DcEx 的异常包装为 DcEx
        if (!(ex instanceof DcEx)) {
            // Sync method failures keep their own code and info inside the common sync-error
            // wrapper. Every other non-`DcEx` becomes the common unknown error.
            if (ex instanceof IInvokeHandler.SyncMethodException) {
                IInvokeHandler.SyncMethodException methodException = (IInvokeHandler.SyncMethodException) ex;
                ex = IErrorMsgHelper.DcCommonExFactory.COMMON_METHOD_SYNC_ERROR
                        .create(ex, methodException.getCode(), methodException.getInfo());
            } else {
                ex = IErrorMsgHelper.DcCommonExFactory.COMMON_UNKNOWN
                        .create(ex);
            }
        }
        // endregion

        DcEx dcEx = (DcEx) ex;

        // `"sdkCode"` always holds the outermost `DcEx` code, while `"code"` below holds the
        // mapped value.
        jsonObject.put("sdkCode", dcEx.getCode());
        jsonObject.put("stack", getStack(dcEx));
        jsonObject.put("extra", extra);


        // 从`自己` 到 `根` 的所有错误码. 此处去除了非 `DcEx` 之外的异常
        List<Integer> stack = new ArrayList<>();
        // 所有错误信息,  但是如果在此链条中某个 DcEx 的信息缺失, 则使用前者替代之(不打断)
        String pluginMessage = null;
        // 所有错误码, 但是如果在此链条中某个 DcEx 的信息缺失, 则使用前者替代之(不打断)
        Integer pluginCode = null;

        // 以异常的 `cause` 为链条收集, 遍历到非 `DcEx` 为止.  (此时栈中的所有异常, 都应该是 `DcEx` 的子类)
        Throwable tmp = dcEx;
        // Codes are added from the outermost exception inward, and the walk stops at the first
        // cause that is not a `DcEx` or is `null`. Because later levels overwrite, the innermost
        // non-null plugin code wins. For A(101003, pluginCode 5) → B(104002, pluginCode null) →
        // `IOException`, this gives stack [101003,104002] and pluginCode 5.
        while (tmp instanceof DcEx) {

            DcEx dcExTmp = (DcEx) tmp;
            stack.add(dcExTmp.getCode());

            if (dcExTmp.getPluginCode() != null) {
                pluginCode = dcExTmp.getPluginCode();
            }
            if (!TextUtils.isEmpty(dcExTmp.getPluginMessage())) {
                pluginMessage = dcExTmp.getPluginMessage();
            }

            tmp = tmp.getCause();
        }
        extra.put("pluginCode", pluginCode);
        extra.put("pluginMessage", pluginMessage);



        String describer = dcEx.getDescriber();

        // A `null` or empty describer goes into `"msg"` unchanged, without the code suffix.
        if (!TextUtils.isEmpty(describer)) {
            describer = completeMessageWithStack(stack, pluginCode, describer);
        }

        jsonObject.put("msg", describer);


        // Gateway
        if (dcEx instanceof IGatewayService.GatewayEx) {
            final int code = dcEx.getCode();
            if (code == 104002 || code == 104004) {
                jsonObject.put("code", 210002);
            } else if (code == 204001) {
                jsonObject.put("code", dcEx.getCode());
            } else if (code == 204101 || code == 204102 || code == 204103
                    || code == 204104 || code == 204105 || code == 204106) {
                jsonObject.put("code", dcEx.getCode());

            } else {
                jsonObject.put("code", 210001);
            }
        }

        // Login
        else if (dcEx instanceof ILoginService.LoginEx) {
            switch (dcEx.getCode()) {
                case 101002:
                    jsonObject.put("code", 210004);
                    break;
                case 101003:
                    // Also overwrites `"msg"` from this exception's plugin message.
                    uCenterSpecifyOperation(jsonObject, dcEx, stack);
                    break;
                case 101005:
                case 101006:
                    jsonObject.put("code", 210002);
                    break;
                default:
                    jsonObject.put("code", 210001);
                    break;
            }
        }

        // Account
        else if (dcEx instanceof IAccountService.AccountEx) {
            switch (dcEx.getCode()) {
                case 102002:
                    uCenterSpecifyOperation(jsonObject, dcEx, stack);
                    break;
                case 102004:
                case 102005:
                    jsonObject.put("code", 210002);
                    break;
                case 102009:
                    jsonObject.put("code", 210004);
                    break;
                case 102010:
                    jsonObject.put("code", 210003);
                    break;
                case 102011:
                    jsonObject.put("code", 201001);
                    break;
                case 102012:
                    jsonObject.put("code", 204104);
                    break;
                default:
                    jsonObject.put("code", 210001);
                    break;
            }
        }

        // Package
        else if (dcEx instanceof IPackageInnerService.PackageEx) {
            // Every package error maps to 210002, whatever its internal code.
            jsonObject.put("code", 210002);
        }

        // Pay
        else if (dcEx instanceof IPayService.PayEx) {
            switch (dcEx.getCode()) {
                case 107016:
                case 107010:
                    jsonObject.put("code", 204104);
                    break;
                case 107017:
                    jsonObject.put("code", 210004);
                    break;
                case 107003:
                    jsonObject.put("code", 210002);
                    break;
                default:
                    jsonObject.put("code", 210001);
                    break;
            }
        }

        // Share
        else if (dcEx instanceof IShareService.ShareEx) {
            if (dcEx.getCode() == 108003) {
                jsonObject.put("code", 210004);
            } else {
                jsonObject.put("code", 210001);
            }
        }

        // AD
        else if (dcEx instanceof IAdService.AdEx) {
            jsonObject.put("code", 210001);
        }

        // Common
        else if (dcEx instanceof IErrorMsgHelper.DcCommonEx) {
            jsonObject.put("code", 210001);
        } else {
            jsonObject.put("code", 210001);
        }


        // Must run after `"code"` is set, because `dumpBackendLog` reads it. Every branch above
        // sets it.
        dumpBackendLog(jsonObject);

        return jsonObject.toJSONString();
    }

    private void dumpBackendLog(JSONObject jsonObject) {
        IBackendLogService.InteractionLogInfo info = new IBackendLogService.InteractionLogInfo();
        // `+ ""` turns the `Integer` into its decimal text.
        info.code = jsonObject.getInteger("code") + "";
        info.sdkCode = jsonObject.getInteger("sdkCode") + "";
        info.message = jsonObject.getString("msg");
        info.stack = jsonObject.getString("stack");
        info.extra = jsonObject.getJSONObject("extra").toJSONString();

        // Queued on a single-thread executor, so `dump` returns its JSON without waiting for the
        // backend write.
        ThreadUtils.executeBySingle(new ThreadUtils.SimpleTask<Object>() {
            @Override
            public void exec() {
                getBackendLogService().dumpInteraction(info);
            }
        });
    }

    @NotNull
    private String completeMessageWithStack(List<Integer> stack, Integer pluginCode, String describer) {
        // Example: "Login failed", pluginCode 5, stack [101003,104002] gives "Login failed
        // (code:5, stack: 101003,104002)". With no plugin code and stack [101003], it gives "Login
        // failed(stack: 101003)".
        StringBuilder tmpTrace = new StringBuilder(describer);
        if (pluginCode != null) {
            tmpTrace.append(" (code:").append(pluginCode).append(", ");
        } else {
            tmpTrace.append("(");
        }
        if (stack.size() > 0) {
            tmpTrace.append("stack: ");
        }
        for (Integer code : stack) {
            tmpTrace.append(code).append(",");
        }

        // With no plugin code and an empty stack, the text ends in `"("`, and that character is
        // removed, leaving the describer alone.
        char lastChar = tmpTrace.charAt(tmpTrace.length() - 1);
        //如果末尾是 `,` 则替换为 `)`
        if (lastChar == ',') {
            tmpTrace.deleteCharAt(tmpTrace.length() - 1).append(")");
        } else if (lastChar == '(') {
            //如果末尾是 `(` 则去除该字符串
            tmpTrace.deleteCharAt(tmpTrace.length() - 1);
        }
        return tmpTrace.toString();
    }

    private void uCenterSpecifyOperation(JSONObject jsonObject, DcEx dcEx, List<Integer> stack) {
        // Always exposes 210001.
        jsonObject.put("code", 210001);

        // Uses this exception's own plugin code and message, not the chain's innermost ones. If
        // there is no plugin message, `"msg"` becomes the numeric code.
        if (dcEx.getPluginMessage() != null) {
            String describer = completeMessageWithStack(stack, dcEx.getPluginCode(), dcEx.getPluginMessage());
            jsonObject.put("msg", describer);
        } else {
            jsonObject.put("msg", dcEx.getCode());
        }
    }

    private IBackendLogService getBackendLogService() {
        if (mBackendLogService == null) {
            mBackendLogService = ServiceFinderProxy.findService(IBackendLogService.class);
        }
        return mBackendLogService;
    }
}
