/*
 * Checks the application object's service setup and its two security helpers under Robolectric.
 * The first two tests rebuild the services through initService: once against the StandIn server
 * over https, and once with a certificate resource that cannot be opened. The last two check the
 * encrypted auth header and the encrypted preferences store.
 */
package com.talrifen;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.talrifen.activity.R;
import com.talrifen.model.Encryptor;
import com.talrifen.model.LoginResponse;
import com.talrifen.service.MaximobileService;
import com.talrifen.service.dto.LoginRequestDto;
import com.talrifen.service.dto.UnsubscribeRequestDto;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MaximobileApplicationTest {

    @Test
    public void bootsFromTheManifestAndBuildsBothServicesFromTheSettings() throws Exception {
        MaximobileApplication app = MaximobileApplication.get();
        assertSame(RuntimeEnvironment.getApplication(), app);
        // Before any test changes the settings, the address comes from the defaults: http on
        // localhost, port 8085.
        assertEquals("http://localhost:8085/", MaximobileApplication.serviceUrl());
        MaximobileService plain = app.getMaximobileService();

        // Over https the client trusts only res/raw/ssl, the stand-in's certificate.
        StandInServer server = StandIn.start(true);
        try {
            assertTrue(MaximobileApplication.serviceUrl().startsWith("https://localhost:"));
            // StandIn.start calls initService, which replaces the service object, so the instance
            // taken earlier differs.
            assertNotSame(plain, app.getMaximobileService());
            LoginRequestDto login = new LoginRequestDto("jdoe");
            // The Rx service and the call-based service are both exercised over the same https
            // setup. blockingGet waits on this thread for the login answer.
            LoginResponse response = app.getMaximobileServiceRx()
                    .attemptLogin(Encryptor.createAuthHeader("jdoe", "secret"), login).blockingGet();
            assertEquals("2000", response.getResponseCode());
            assertTrue(app.getMaximobileService()
                    .unsubscribe(Encryptor.createAuthHeader("jdoe", "secret"), new UnsubscribeRequestDto())
                    .execute().isSuccessful());
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running into
            // the next test.
            server.stop();
        }
    }

    @Test
    public void aBundledCertificateThatFailsToLoadStillBuildsTheServices() {
        MaximobileApplication app = MaximobileApplication.get();
        MaximobileService plain = app.getMaximobileService();
        // With protocol set to https, initService tries to load the bundled certificate, and the
        // wrapper below makes that load fail.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("protocol", "https").commit();
        Resources resources = app.getResources();

        MaximobileApplication.initService(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        // Every raw resource open fails, which covers the certificate read. The
                        // test passes only if initService gets past this and still builds a new
                        // service.
                        throw new Resources.NotFoundException("res/raw/ssl");
                    }
                };
            }
        });

        assertNotSame(plain, app.getMaximobileService());
    }

    @Test
    public void authHeaderDecryptsToBasicCredentialsWithTheAppKey() throws Exception {
        String header = Encryptor.createAuthHeader("jdoe", "s3cr:et");
        // Base64.DEFAULT output carries line breaks, and a header value must stay on one line.
        assertFalse(header.contains("\n"));

        byte[] key = RuntimeEnvironment.getApplication().getString(R.string.aes_key).getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The app key's UTF-8 bytes serve as both the AES key and the CBC IV, so this decryption
        // reverses how the header was built.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        String basic = new String(cipher.doFinal(Base64.decode(header, Base64.DEFAULT)), "UTF-8");

        assertTrue(basic.startsWith("Basic "));
        // substring(6) drops "Basic ". A password containing a colon comes back whole, because the
        // pair is only base64 text and nothing splits it.
        assertEquals("jdoe:s3cr:et", new String(Base64.decode(basic.substring(6), Base64.DEFAULT), "UTF-8"));
    }

    @Test
    public void securePreferencesKeepValuesEncryptedInTheirFile() {
        MaximobileApplication app = MaximobileApplication.get();
        app.getSharedPreferences().edit().putString("username", "jdoe").commit();

        assertEquals("jdoe", app.getSharedPreferences().getString("username", ""));
        SharedPreferences file = app.getSharedPreferences("my_secured_prefs", Context.MODE_PRIVATE);
        // The secured file must hold something, otherwise the loop below would pass with nothing
        // checked. Then no stored value may contain the plain text, and the plain key name must
        // not appear.
        assertFalse(file.getAll().isEmpty());
        for (Object value : file.getAll().values()) {
            assertFalse(String.valueOf(value).contains("jdoe"));
        }
        assertFalse(file.getAll().containsKey("username"));
    }
}
