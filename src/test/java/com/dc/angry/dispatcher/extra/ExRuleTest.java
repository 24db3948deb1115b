/*
 * Checks DcEx.dump, which turns any throwable into a JSON object with sdkCode, code, msg, stack
 * and extra, and the error-message helper that supplies the text. codesMapPerFamily passes
 * exceptions from the gateway, login, pay, share, account, ad, package and common factories
 * through dump and asserts the family code each one gets. The message test shows how msg is built
 * from the message text, the plugin code and the chain of sdk codes down a nested cause. The
 * sync-method case shows that a non-DcEx exception still gets plugin values in extra.
 */
package com.dc.angry.dispatcher.extra;

import static com.dc.angry.api.service.external.IGatewayService.GatewayExFactory.*;
import static com.dc.angry.api.service.external.ILoginService.LoginExFactory.*;
import static com.dc.angry.api.service.external.IPayService.PayExFactory.*;
import static com.dc.angry.api.service.external.IShareService.ShareExFactory.*;
import static com.dc.angry.api.service.helper.IErrorMsgHelper.DcCommonExFactory.COMMON_METHOD_SYNC_ERROR;
import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.aop.interfaces.IInvokeHandler;
import com.dc.angry.api.service.IExFactory;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.*;
import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.base.ex.DcEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExRuleTest {

    @Test
    public void dumpGivesExRuleJsonWithTheEngineLanguageText() {
        JSONObject json = dump(new IllegalStateException("boom"));
        // An ordinary Java exception gets sdk code 100001 and family code 210001, and its stack
        // trace goes into "stack".
        assertEquals(100001, (int) json.getInteger("sdkCode"));
        assertEquals(210001, (int) json.getInteger("code"));
        assertEquals("Something went wrong. Please try again.(stack: 100001)", json.getString("msg"));
        assertTrue(json.getString("stack").contains("IllegalStateException: boom"));

        IErrorMsgHelper helper = ServiceFinderProxy.findService(IErrorMsgHelper.class);
        // After load("xx"), known codes still resolve to this English text, and an unknown code
        // comes back unchanged as its own string.
        helper.load("xx");
        assertEquals("Login canceled.", helper.getMessage("101002"));
        assertEquals("999999", helper.getMessage("999999"));
    }

    @Test
    public void codesMapPerFamily() {
        // Bare integers are account codes; expect wraps each one in an AccountEx with a null
        // plugin code and message.
        expect(210002, GATEWAY_DISCONNECT, GATEWAY_ROUTE_ERROR, LOGIN_GATEWAY_DISCONNECT, LOGIN_GATEWAY_ERROR, 102004, 102005,
                PAY_CONNECT_THIRD_FAILED, new IPackageInnerService.PackageEx(1, null, null, null, "p"));
        expect(210004, LOGIN_CANCEL, 102009, PAY_PURCHASE_ERROR, SHARE_THIRD_CANCEL);
        expect(204104, 102012, PAY_CHECK_TOKEN_ERROR, PAY_CREATE_TOKEN_ERROR);
        expect(204001, SG_GATEWAY_DISCONNECT);
        expect(204101, SG_GATEWAY_CODE_ERROR);
        expect(204106, SG_GATEWAY_UNKNOWN);
        expect(210003, 102010);
        expect(201001, 102011);
        // 210001 is also the code for the ad, common and base DcEx cases, the same code as a plain
        // Java exception.
        expect(210001, GATEWAY_IP_BANNED, LOGIN_UCENTER_ERROR, LOGIN_UNKNOWN, 102002, 102001, PAY_UNKNOWN, SHARE_UNKNOWN,
                new IAdService.AdEx(1, null, null, null, "a"), COMMON_METHOD_SYNC_ERROR, new DcEx(5, null, null, null, "d"));
    }

    @Test
    public void messageCarriesTheStackAndThePluginValueNearestTheRoot() {
        DcEx inner = GATEWAY_UNKNOWN.create(new RuntimeException("io"), 7, "inner");
        JSONObject json = dump(SG_GATEWAY_REQUEST_ERROR.create(inner, 5, "outer"));
        // Trace: the outer ex is 204103 and its cause is 104001, so the stack lists
        // "204103,104001" from the outside in. "code:7" and extra come from the inner ex, the DcEx
        // nearest the root, and the outer plugin code 5 is ignored.
        assertEquals("Request failed. Please try again later. (code:7, stack: 204103,104001)", json.getString("msg"));
        assertEquals(JSON.parse("{pluginCode:7,pluginMessage:'inner'}"), json.getJSONObject("extra"));


        // With a plugin message, that text replaces the default and is followed by the plugin code
        // and the stack.
        assertEquals("banned (code:3, stack: 101003)", dump(LOGIN_UCENTER_ERROR.create(null, 3, "banned")).getString("msg"));
        // With no plugin code and no message, msg is only the sdk code.
        assertEquals("101003", dump(LOGIN_UCENTER_ERROR.create()).getString("msg"));
        // An account ex with only a message text gets "(stack: ...)" with no code part and no
        // space before it.
        assertEquals("blocked(stack: 102002)", dump(new IAccountService.AccountEx(102002, null, null, "blocked", "a")).getString("msg"));

        // SyncMethodException is not built by a factory, yet dump gives it sdkCode 100002 and puts
        // its two constructor values into extra.
        json = dump(new IInvokeHandler.SyncMethodException(42, "sync info"));
        assertEquals(100002, (int) json.getInteger("sdkCode"));
        assertEquals(JSON.parse("{pluginCode:42,pluginMessage:'sync info'}"), json.getJSONObject("extra"));
    }

    /**
     * Each item is either a factory, built with its no-argument create, an Integer account code,
     * or a ready DcEx. Each must dump to the shared family code, while sdkCode stays the ex's own
     * code. The full JSON is the failure message so a wrong mapping can be seen.
     */
    private static void expect(int code, Object... exFactoryOrAccountCode) {
        for (Object item : exFactoryOrAccountCode) {
            DcEx ex = item instanceof IExFactory ? ((IExFactory<?>) item).create()
                    : item instanceof Integer ? new IAccountService.AccountEx((Integer) item, null, null, null, "a") : (DcEx) item;
            JSONObject json = dump(ex);
            assertEquals(json.toJSONString(), code, (int) json.getInteger("code"));
            assertEquals(ex.getCode(), (int) json.getInteger("sdkCode"));
        }
    }

    private static JSONObject dump(Throwable t) {
        // dump returns a JSON string, which is parsed here so single fields can be checked.
        return JSON.parseObject(DcEx.dump(t));
    }
}
