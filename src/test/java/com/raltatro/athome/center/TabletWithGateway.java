package com.raltatro.athome.center;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.raltatro.athome.gateway.GatewayStandIn;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;

/**
 * The host's part on a home tablet, done before the app's own CustomApplication starts: the home
 * gateway stand-in runs on localhost:9995, its package is installed with its mail service sign-in
 * screen, and its service runs. Used with {@code @Config(application = TabletWithGateway.class)}.
 */
public class TabletWithGateway extends CustomApplication {
	static final String GATEWAY_PACKAGE = "com.raltatro.athome.gateway";

	@Override
	public void onCreate() {
		try {
			GatewayStandIn.stop();
			GatewayStandIn.start(GatewayStandIn.PORT, new FileInputStream(GatewayStandIn.DATA_FILE));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		PackageInfo gateway = new PackageInfo();
		gateway.packageName = GATEWAY_PACKAGE;
		gateway.versionCode = 38;
		shadowOf(getPackageManager()).installPackage(gateway);
		shadowOf(getPackageManager()).addActivityIfNotPresent(new ComponentName(GATEWAY_PACKAGE, GATEWAY_PACKAGE + ".ui.LaPosteAuthWizardActivity"));
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName(GATEWAY_PACKAGE, GATEWAY_PACKAGE + ".GatewayService");
		shadowOf((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(service));
		super.onCreate();
	}
}
