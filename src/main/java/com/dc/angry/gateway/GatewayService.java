/*
 * Provides the gateway service. It turns the "plugin_gateway" config into a seed list of host/port
 * pairs and TCP client settings, then owns one long-lived TCP connector through which requests,
 * region choice and route queries pass. onLoad must run before onStart, because onStart hands the
 * parsed settings and seed list to the connector's init and router manager. Connection events from
 * the connector are relayed to registered monitors through one shared operator. Network-change and
 * foreground callbacks disconnect or restart that connector, while requests for another region go
 * through a short-lived second connector.
 */
package com.dc.angry.gateway;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.gateway.IDataProcessor;
import com.dc.angry.api.interfaces.gateway.IGatewayTcpMonitor;
import com.dc.angry.api.interfaces.gateway.ITcpMonitor;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.api.service.internal.IPushInnerService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.arch.AngryVoid;
import com.dc.angry.base.arch.tuple.Tuple2;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.gateway.api.IGatewayTcpConnector;
import com.dc.angry.gateway.bean.TcpClientConfig;
import com.dc.angry.gateway.beeper.BackgroundTimer;
import com.dc.angry.gateway.beeper.GatewayMonitorOperator;
import com.dc.angry.gateway.beeper.NetworkStatusDetector;
import com.dc.angry.gateway.connector.GatewayTcpConnector;
import com.dc.angry.gateway.exception.RouterException;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ServiceProviders(
        {
                @ServiceProvider(IGatewayService.class),
                @ServiceProvider(IGatewayInnerService.class)
        })
public class GatewayService implements IGatewayService, IGatewayInnerService, IGatewayTcpMonitor {

    @FindService
    IDeviceInnerService deviceInnerService;
    @FindService
    IPackageInnerService mPackageInnerService;
    @FindService
    IPackageService mPackageService;
    @FindService
    IPushInnerService mPushInnerService;
    @FindService
    INotifyService mNotifyService;

    private IGatewayTcpConnector mGatewayTcpConnector;
    private TcpClientConfig mTcpConfig;
    private JSONObject mNetConfig;
    //启动连接
    private List<Tuple2<String/*host*/, String/*port*/>> mOriGatewayList;

    // Stays empty until onLoad reads region_id. Both the main connector and every temporary
    // connector in distributeTo seed their router manager with it.
    private String oriRegionId = "";

    private NetworkStatusDetector networkStatusDetector = new NetworkStatusDetector();
    private GatewayMonitorOperator monitorOperator = new GatewayMonitorOperator();

    public GatewayService() {
        // The lambda reads deviceInnerService only when the connector reports a client IP, so the
        // injected field need not be set while the constructor runs.
        mGatewayTcpConnector = new GatewayTcpConnector(ip -> deviceInnerService.updateClientIp(ip), true);
    }

    @SuppressWarnings("unused")
    void onLoad(@ConfigName("plugin_gateway") JSONObject netConfig) {
        // net_config is a precondition: the following reads call methods on this object directly.
        mNetConfig = netConfig.getJSONObject("net_config");
        oriRegionId = mNetConfig.getString("region_id");
        String host = mNetConfig.getString("host");
        String port = mNetConfig.getString("port");

        JSONArray hosts = mNetConfig.getJSONArray("hosts");
        mOriGatewayList = new ArrayList<>();
        // With no usable "hosts" array, the single host/port pair is the only seed. Otherwise,
        // with hosts ["hostA:9000", "hostB"] and port "8000", the list becomes (hostA, 9000),
        // (hostB, 8000).
        if (hosts == null || hosts.isEmpty()) {
            mOriGatewayList.add(new Tuple2<>(host, port));
        } else {
            for (int index = 0; index < hosts.size(); index++) {
                String newHost = hosts.getString(index);
                if (newHost.contains(":")) {
                    // Only the first two parts of the split are used, so text after a second colon
                    // is dropped.
                    String[] newHosts = newHost.split(":");
                    mOriGatewayList.add(new Tuple2<>(newHosts[0], newHosts[1]));
                } else {
                    mOriGatewayList.add(new Tuple2<>(newHost, port));
                }
            }
        }

        // tcp_config is read as a string from the top-level config, not from net_config. A null
        // parse result falls back to a default TcpClientConfig, so mTcpConfig is non-null after
        // onLoad.
        String config = netConfig.getString("tcp_config");
        mTcpConfig = JSON.parseObject(config, TcpClientConfig.class);
        if (mTcpConfig == null) {
            mTcpConfig = new TcpClientConfig();
        }
    }

    @Override
    public boolean isGatewayConnected() {
        return mGatewayTcpConnector.isConnectedNow();
    }

    @Override
    public ITask<GatewayRespondInfo> distributeTo(GatewayRequestInfo request, String regionName) {
        if (request == null || TextUtils.isEmpty(regionName)) {
            return Tasker.error(GatewayExFactory.SG_GATEWAY_PARAM_ERROR.create());
        }

        // A request for the region already selected skips the temporary connector and uses the
        // main connection.
        if (getCurrentRegion().regionName.equals(regionName)) {
            return distribute(request);
        }
        // The no-op IP callback keeps this throwaway connection from reporting a client IP the way
        // the main connector does.
        IGatewayTcpConnector tempConnector = new GatewayTcpConnector(ip -> {
        }, false);
        TcpClientConfig tempConfig = new TcpClientConfig();
        //临时的设置为不保活
        tempConfig.keep_connection = false;
        tempConfig.fixed_route = true;
        // Same order as onStart: init before the router manager is seeded.
        tempConnector.init(tempConfig, mNetConfig);
        tempConnector.getRouterManager().initialize(mOriGatewayList, oriRegionId);
        // Route data comes from the main connector's router manager. The temporary connector then
        // selects the named region from it and sends the single request.
        return Tasker.from(mGatewayTcpConnector.getRouterManager().getRegionRouteData()).taskMap(regionRouteData -> {
            return tempConnector.getRouterManager().chooseSpecifyRegion(regionRouteData, regionName);
        }).taskMap(it -> {
            return tempConnector.getRequester().request(request);
        }).doOnError(e -> {
            // Errors already of type DcEx pass through unchanged; any other throwable is wrapped
            // as SG_GATEWAY_UNKNOWN.
            Throwable ex = e instanceof DcEx ? e : GatewayExFactory.SG_GATEWAY_UNKNOWN.create(e);
            return Tasker.error(ex);
        }).toTask();
    }

    void onStart() {
        // Depends on onLoad having filled mTcpConfig, mNetConfig, mOriGatewayList and oriRegionId.
        mGatewayTcpConnector.init(mTcpConfig, mNetConfig);
        mGatewayTcpConnector.getRouterManager().initialize(mOriGatewayList, oriRegionId);
        //网络环境变化检测
        networkStatusDetector.onStart();
        //注册连接监听
        registerTcpMonitor();
        //监听app前后台切换
        monitorAppForeground();
    }

    private void monitorAppForeground() {
        // Going to the background drops the gateway link only if it is up. Coming back asks the
        // push service to reconnect from its cache rather than restarting the gateway here.
        BackgroundTimer timer = new BackgroundTimer() {
            @Override
            public void sleep() {
                if (mGatewayTcpConnector.isConnectedNow()) {
                    mGatewayTcpConnector.disConnect();
                }
            }

            @Override
            public void wakeup() {
                mPushInnerService.connectPushWithCache();
            }
        };
        timer.start();
    }

    private void registerTcpMonitor() {
        // Connector events are routed through this service's own onConnected and onDisconnected.
        // Those fan out through monitorOperator to every monitor added by registerGatewayMonitor.
        mGatewayTcpConnector.registerMonitor(new ITcpMonitor() {
            @Override
            public void onConnected() {
                GatewayService.this.onConnected();
            }

            @Override
            public void onDisconnected() {
                GatewayService.this.onDisconnected();
            }
        });
    }

    @Override
    public void onConnected() {
        monitorOperator.connected();
    }

    @Override
    public void onDisconnected() {
        monitorOperator.disConnected();
    }

    @Override
    public ITask<GatewayRespondInfo> distribute(GatewayRequestInfo request) {
        if (request == null) {
            return Tasker.error(GatewayExFactory.SG_GATEWAY_PARAM_ERROR.create());
        }
        // Uses the main connector with no region check; distributeTo is the region-aware path.
        return Tasker.from(mGatewayTcpConnector.getRequester().request(request)).toTask();
    }

    @Override
    public ITask<List<String>> getRegionList() {
        // Errors are mapped to public codes. RouterException becomes GATEWAY_ROUTE_ERROR with its
        // own code. A GatewayEx with the SG_GATEWAY_IP_BANNED code becomes GATEWAY_IP_BANNED, and
        // any other GatewayEx becomes GATEWAY_ROUTE_ERROR. Every other throwable becomes
        // GATEWAY_UNKNOWN.
        return Tasker.from(mGatewayTcpConnector.getRouterManager().getRegionList())
                .doOnError(throwable ->
                        Tasker.error(throwable instanceof RouterException ?
                                GatewayExFactory.GATEWAY_ROUTE_ERROR.create(((RouterException) throwable).getCode()) :
                                throwable instanceof IGatewayService.GatewayEx ?
                                        ((IGatewayService.GatewayEx) throwable).getCode() == GatewayExFactory.SG_GATEWAY_IP_BANNED.getCode() ?
                                                IGatewayService.GatewayExFactory.GATEWAY_IP_BANNED.create(throwable) :
                                        GatewayExFactory.GATEWAY_ROUTE_ERROR.create(throwable) : GatewayExFactory.GATEWAY_UNKNOWN.create(throwable))).toTask();
    }

    @Override
    public ITask<AngryVoid> chooseRegion(String regionId) {
        if (TextUtils.isEmpty(regionId)) {
            return Tasker.error(GatewayExFactory.GATEWAY_PARAM_ERROR.create());
        }
        // The result is replaced by AngryVoid.instance. Error mapping matches getRegionList, with
        // one addition: a GatewayEx carrying SG_GATEWAY_DISCONNECT is checked first and becomes
        // GATEWAY_DISCONNECT.
        return Tasker.from(mGatewayTcpConnector.chooseRegion(regionId)).map(ignored -> AngryVoid.instance)
                .doOnError(throwable ->
                        Tasker.error(throwable instanceof RouterException ?
                                GatewayExFactory.GATEWAY_ROUTE_ERROR.create(((RouterException) throwable).getCode()) :
                                throwable instanceof IGatewayService.GatewayEx ? ((IGatewayService.GatewayEx) throwable).getCode() == GatewayExFactory.SG_GATEWAY_DISCONNECT.getCode() ?
                                        IGatewayService.GatewayExFactory.GATEWAY_DISCONNECT.create(throwable) :
                                        ((IGatewayService.GatewayEx) throwable).getCode() == GatewayExFactory.SG_GATEWAY_IP_BANNED.getCode() ?
                                                IGatewayService.GatewayExFactory.GATEWAY_IP_BANNED.create(throwable) :
                                                GatewayExFactory.GATEWAY_ROUTE_ERROR.create(throwable) : GatewayExFactory.GATEWAY_UNKNOWN.create(throwable))).toTask();
    }

    @Override
    public IGatewayService.RegionInfo getCurrentRegion() {
        return mGatewayTcpConnector.getRouterManager().getCurrentRegion();
    }


    @Override
    public void manualUpdateGateway(@NotNull String host, @NotNull String port, @NotNull String regionName) {
        // The region id is cleared before the router is set, so the manual host and port are not
        // tied to the previous region.
        mGatewayTcpConnector.getRouterManager().updateRegionId("");
        mGatewayTcpConnector.getRouterManager().updateRouter(host, port);
        // Starts the connector even while connected: the changed route makes it reconnect to the
        // new host and port.
        mGatewayTcpConnector.start().await(new Tasker.StubAwait<>());
    }

    @Override
    public void registerGatewayMonitor(@NotNull IGatewayTcpMonitor monitor) {
        monitorOperator.add(monitor);
    }

    @Override
    public void unregisterGatewayMonitor(@NotNull IGatewayTcpMonitor monitor) {
        monitorOperator.remove(monitor);
    }

    @Override
    public void clearGatewayMonitor() {
        monitorOperator.clear();
    }

    @Nullable
    @Override
    public String getDefaultRegionId() {
        return mGatewayTcpConnector.getRouterManager().getRegionId();
    }

    @NotNull
    @Override
    public IDataProcessor getDefaultDataProcessor() {
        return mGatewayTcpConnector.getDataProcessor();
    }


    @Override
    public void onNetworkDisconnect() {
        // Network callbacks arriving before the package service is initialized leave the connector
        // untouched.
        if (mPackageInnerService.isInitialized()) {
            mGatewayTcpConnector.disConnect();
        }
    }

    @Override
    public void onNetworkConnected() {
        if (mPackageInnerService.isInitialized()) {
            // Blocks on the connect task through StubAwait. An already-connected connector returns
            // at once without reconnecting.
            startConnectDefaultGateway().await(new Tasker.StubAwait<>());
        }
    }

    @NotNull
    @Override
    public ITask<Unit> connect() {
        return mGatewayTcpConnector.connect();
    }

    @NotNull
    @Override
    public String getDefaultHost() {
        return mGatewayTcpConnector.getRouterManager().getHost();
    }

    @NotNull
    @Override
    public String getDefaultPort() {
        return mGatewayTcpConnector.getRouterManager().getPort();
    }

    @NotNull
    @Override
    public ITask<Unit> startConnectDefaultGateway() {
        // Unlike manualUpdateGateway, this never restarts a live connection, so a changed route
        // takes effect only after a disconnect.
        if (mGatewayTcpConnector.isConnectedNow()) {
            return Tasker.success(Unit.INSTANCE);
        }
        return mGatewayTcpConnector.start();
    }
}
