package com.zalverex.tm.cpe;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.zalverex.tm.cpe.autoconfig.AutoConfigComponent;
import com.zalverex.tm.cpe.autoconfig.DataConfig;
import com.zalverex.tm.cpe.core.CpeContext;
import com.zalverex.tm.cpe.core.manager.AutoConfigManager;
import com.zalverex.tm.cpe.core.manager.LocalConfigManager;
import com.zalverex.tm.cpe.core.manager.MonitorManager;
import com.zalverex.tm.cpe.core.manager.RemoteConfigManager;
import com.zalverex.tm.cpe.core.manager.SoftwaremoduleManager;
import com.zalverex.tm.cpe.monitor.MonitorComonent;
import com.zalverex.tm.cpe.rpcmethod.Download;
import com.zalverex.tm.cpe.rpcmethod.SetParameterValues;
import com.zalverex.tm.cpe.softwaremodule.SoftwareModuleComponent;
import com.zalverex.tm.cpe.web.stun.client.StunDetectInfo;
import com.zalverex.tm.cpe.web.udp.server.UdpServerImpl;

import sylelor.device.Device;

/**
 * The CPE as an Android system service: its start builds the CPE and starts it, its end stops it.
 */
public class CpeAndroidService extends Service {

    /**
     * 0 until the boot inform has been answered, then 1.
     */
    public static int FIRST_CALL_ACS = 0;

    private CpeContext mCpeContext;
    private UdpServerImpl<CpeContext> mUdpServer;

    @Override
    public void onCreate() {
        super.onCreate();
        // The context starts its common handler thread and builds its ACS agent here, before any
        // component is added.
        mCpeContext = new CpeContext(this);

        // One component serves as all three config managers, so a lookup through any of the three
        // interfaces reaches the same data model.
        AutoConfigComponent autoConfig = new AutoConfigComponent();
        mCpeContext.registerManager(AutoConfigManager.class, autoConfig);
        mCpeContext.registerManager(LocalConfigManager.class, autoConfig);
        mCpeContext.registerManager(RemoteConfigManager.class, autoConfig);
        // addComponent calls setContext, which loads the data model at once, well before start.
        mCpeContext.addComponent(autoConfig);

        MonitorComonent monitor = new MonitorComonent();
        mCpeContext.registerManager(MonitorManager.class, monitor);
        mCpeContext.addComponent(monitor);

        SoftwareModuleComponent softwareModule = new SoftwareModuleComponent();
        mCpeContext.registerManager(SoftwaremoduleManager.class, softwareModule);
        mCpeContext.addComponent(softwareModule);

        // Handlers are keyed by the RPC method name. A later registration under the same name
        // replaces the earlier one.
        mCpeContext.registerRpcHandler("SetParameterValues", new SetParameterValues());
        mCpeContext.registerRpcHandler("Download", new Download());

        // Components start in the order they were added: the data model, then the monitor, then
        // the software modules.
        mCpeContext.start();

        // The UDP server starts only after the components. Its STUN info is built from the
        // ManagementServer object as the data model gives it at this point.
        mUdpServer = new UdpServerImpl<CpeContext>(mCpeContext);
        mUdpServer.setStunInfo(new StunDetectInfo(autoConfig.getManagementServer()));
        mUdpServer.start();
    }

    @Override
    public void onDestroy() {
        // The null checks cover an onCreate that threw before these fields were set. The UDP
        // server stops before the components, the reverse of the start order.
        if (mUdpServer != null) {
            mUdpServer.stop();
        }
        if (mCpeContext != null) {
            mCpeContext.stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives no interface; other code reaches the CPE only through getCpeContext.
        return null;
    }

    public CpeContext getCpeContext() {
        return mCpeContext;
    }

    /**
     * The product class: product_class of cpe_data.cfg, else the device code.
     */
    public String getProductClass(Context context) {
        // An empty product_class falls back to the device code, the same as a missing one.
        String productClass = new DataConfig().getProperty("product_class", "");
        if (TextUtils.isEmpty(productClass)) {
            productClass = Device.getDeviceCode();
        }
        return productClass;
    }

    public String getBbNo(Context context) {
        return Device.getBb();
    }
}
