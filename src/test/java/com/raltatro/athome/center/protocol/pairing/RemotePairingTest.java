package com.raltatro.athome.center.protocol.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.raltatro.athome.center.AndroidHost;
import com.raltatro.athome.center.EntryActivity;
import com.raltatro.athome.center.MainActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.ui.connection.GatewayRemotePairingActivity;
import com.raltatro.athome.cloud.CloudStandIn;
import com.raltatro.athome.gateway.GatewayStandIn;
import com.raltatro.athome.lib.connect.ahs.HostNameVerifier;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.X509AttributeIdentifiers;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.util.Date;

import javax.net.ssl.SSLSession;

/**
 * A phone on mobile data pairs with the home through the cloud stand-in, with the token the
 * gateway shows, then reaches it through ICE (the cloud relaying the signalling) and ends in
 * MainActivity with the home. The cloud's name points at this machine through the hosts file
 * that the surefire argLine gives the JVM. A wrong key is refused by the cloud, and the screen
 * says so; that case runs first, as a paired home stays for the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RemotePairingTest {

	private final AndroidHost mHost = new AndroidHost();

	@After
	public void tearDown() {
		GatewayStandIn.stop();
		CloudStandIn.stop();
	}

	@Test
	public void remotePairingThenIceConnection() throws Exception {
		GatewayStandIn gateway = startHosts();
		pairWith(gateway.pairingToken().split("-"));
		// paired through the cloud, then connected through ICE: the user closes the screen
		mHost.waitFor("paired and connected", () -> HomeManager.getInstance().isConnected());
		mHost.top().findViewById(R.id.buttonOkCancel).performClick();

		mHost.waitFor("main screen with the home's rooms", () -> mHost.top() instanceof MainActivity && mHost.shows("Living room"));
		Home home = HomeManager.getInstance().getSelectedHome();
		assertEquals(gateway.getHomeId(), home.getHomeId());
		assertFalse(home.isInRange());
		assertTrue(HomeManager.getInstance().isConnected());
	}

	@Test
	public void refusedKeyIsNamedOnTheScreen() throws Exception {
		startHosts();
		pairWith(new String[] {"AAAA", "BBBB", "CCCC", "DDDD"});
		String refused = RuntimeEnvironment.getApplication().getString(R.string.error_server_protocol_now_allowed);
		mHost.waitFor("the cloud's refusal", () -> mHost.shows(refused));
		assertTrue(mHost.top().findViewById(R.id.buttonTryAgain).isShown());
	}

	@Test
	public void deleteKeyErasesATypedCharacter() {
		GatewayRemotePairingActivity screen = Robolectric.buildActivity(GatewayRemotePairingActivity.class).setup().get();
		EditText key2 = (EditText) screen.findViewById(R.id.key2);
		key2.setText("BBBX");
		key2.requestFocus();
		key2.setSelection(4);
		key2.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		key2.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		assertEquals("BBB", key2.getText().toString());
	}

	/** The cloud's certificate is taken, not a gateway's client certificate with the same domain and unit. */
	@Test
	public void cloudCertificateIsTakenNotAGatewayOne() throws Exception {
		assertTrue(cloudVerifies(BCStyle.CN, "server"));
		assertFalse(cloudVerifies(X509AttributeIdentifiers.id_at_role, "client"));
	}

	private static boolean cloudVerifies(ASN1ObjectIdentifier type, String value) throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.DC, "com").addRDN(BCStyle.DC, "raltatro")
				.addRDN(BCStyle.OU, "RaltatroAtHome").addRDN(type, value).build();
		Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 3600000), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		SSLSession session = (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[] {SSLSession.class},
				(proxy, method, args) -> new Certificate[] {cert});
		return new HostNameVerifier().verify("api.service.example", session);
	}

	/** The home's gateway attached to the cloud, and the phone on mobile data. */
	private static GatewayStandIn startHosts() throws Exception {
		GatewayStandIn gateway = PhoneHost.startGateway();
		CloudStandIn cloud = CloudStandIn.start(CloudStandIn.PORT);
		gateway.connectCloud(cloud);
		PhoneHost.trust(cloud.getCaCertificate());
		PhoneHost.network(ConnectivityManager.TYPE_MOBILE);
		return gateway;
	}

	/** From the start, the user chooses to pair from anywhere and enters the key. */
	private void pairWith(String[] key) throws Exception {
		mHost.launch(new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class), -1);
		mHost.waitFor("pairing menu", () -> mHost.top() != null && mHost.top().findViewById(R.id.line_button_top) != null);
		mHost.top().findViewById(R.id.line_button_top).performClick();
		mHost.waitFor("remote pairing", () -> mHost.top() instanceof GatewayRemotePairingActivity);
		int[] keys = {R.id.key1, R.id.key2, R.id.key3, R.id.key4};
		for (int i = 0; i < keys.length; i++) ((EditText) mHost.top().findViewById(keys[i])).setText(key[i]);
		mHost.top().findViewById(R.id.buttonOkCancel).performClick();
	}
}
