package net.lormelix.util;

import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/**
 * Keeps one RSA key pair in the Android Keystore under this app's package name; encrypt uses the
 * public key and decrypt uses the private key.
 */
public class HKeyStore {
    private static final String TAG = "HKeyStore";
    private static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /**
     * Cached once the key pair is known to exist, so later calls skip the alias check and never
     * regenerate keys.
     */
    private static KeyStore keyStore;

    /**
     * Create asymmetric key in Android Keystore, get KeyStore
     * @return KeyStore
     * @throws NoSuchProviderException exception
     * @throws NoSuchAlgorithmException exception
     * @throws InvalidAlgorithmParameterException exception
     * @throws KeyStoreException exception
     * @throws CertificateException exception
     * @throws IOException exception
     */
    public static KeyStore createKeysIfNeeded() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException, CertificateException, IOException{
        // Throws on API levels below 18 because the Android Keystore provider is not available
        // there.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) //before 4.3?
            throw new KeyStoreException("Android version too old. Need at least: SDK " + Build.VERSION_CODES.JELLY_BEAN_MR2 + ", JELLY_BEAN_MR2 (4.3)");
        if(keyStore != null) {
            Log.v(TAG, "createKeysIfNeeded, get cached keyStore");
            return keyStore; //work with cached key store
        }
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
        // The Android Keystore must be loaded with a null parameter before any alias lookup.
        keyStore.load(null);
        String alias = getAlias(); //use this app package name as key alias in keystore
        // Keys are generated only once per alias and are reused on later app runs.
        if(keyStore.containsAlias(alias)){ //this app already have keys in this keystore
            Log.v(TAG, "createKeysIfNeeded, alias already exists");
            HKeyStore.keyStore = keyStore;
            return keyStore;
        }
        Log.v(TAG, "createKeysIfNeeded, generate key store key pair...");

        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // Certificate validity runs from now for 99 years.
        end.add(Calendar.YEAR, 99); //add 99 years

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
        AlgorithmParameterSpec algorithmParameterSpec;
        // Below API 23 the older KeyPairGeneratorSpec is used. From 23 on, the ECB mode and PKCS1
        // padding set here must match TRANSFORMATION, or the Cipher init in encrypt and decrypt is
        // rejected.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) //before 4.3?
                return null;
            KeyPairGeneratorSpec.Builder keyBuilder = new KeyPairGeneratorSpec.Builder(AppBase.getAppContext());
            algorithmParameterSpec = keyBuilder
                    .setAlias(alias)
                    .setSubject(new X500Principal("CN=" + alias))
                    .setSerialNumber(BigInteger.valueOf(1337))
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
        }else {
            KeyGenParameterSpec.Builder keyGenParameterSpecBuilder = new KeyGenParameterSpec.Builder(
                    alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
            algorithmParameterSpec = keyGenParameterSpecBuilder
                    .setCertificateSubject(new X500Principal("CN=" + alias))
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setCertificateNotBefore(start.getTime())
                    .setCertificateNotAfter(end.getTime())
                    .build();
        }
        keyPairGenerator.initialize(algorithmParameterSpec);
        // The pair is stored in the keystore under the alias, so the returned object is not
        // needed.
        keyPairGenerator.generateKeyPair();
        HKeyStore.keyStore = keyStore;
        return keyStore;
    }

    /**
     * Encrypt data
     * @param inData string to encrypt
     * @return Base64 encrypted string
     * @throws CertificateException exception
     * @throws NoSuchAlgorithmException exception
     * @throws KeyStoreException exception
     * @throws NoSuchProviderException exception
     * @throws NoSuchPaddingException exception
     * @throws InvalidKeyException exception
     * @throws InvalidAlgorithmParameterException exception
     * @throws UnrecoverableEntryException exception
     * @throws IOException exception
     */
    public static String encrypt(String inData) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, KeyStoreException, IOException, UnrecoverableEntryException, NoSuchPaddingException, InvalidKeyException {
        Log.v(TAG, "encrypt");
        if(inData == null)
            return null;
        KeyStore keyStore = createKeysIfNeeded();
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(getAlias(), null);
        PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
        // RSA with PKCS1 padding handles a single block of at most key bytes minus 11, so for a
        // 2048-bit key that is 245 bytes of UTF-8. Longer text cannot be encrypted this way.
        cipherOutputStream.write(inData.getBytes("UTF-8"));
        // Closing runs the final cipher step, so the output bytes are complete only after this
        // line.
        cipherOutputStream.close();

        byte[] vals = outputStream.toByteArray();
        // Base64.DEFAULT adds line breaks; decrypt decodes with the same flag, which accepts them.
        inData = Base64.encodeToString(vals, Base64.DEFAULT);
        Log.v(TAG, "encrypt, result: " + inData);
        return inData;
    }

    /**
     * Decrypt data
     * @param cipherText string data to decrypt
     * @return decrypted string
     * @throws CertificateException exception
     * @throws NoSuchAlgorithmException exception
     * @throws KeyStoreException exception
     * @throws NoSuchProviderException exception
     * @throws NoSuchPaddingException exception
     * @throws InvalidKeyException exception
     * @throws InvalidAlgorithmParameterException exception
     * @throws UnrecoverableEntryException exception
     * @throws IOException exception
     */
    public static String decrypt(String cipherText) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, UnrecoverableEntryException, NoSuchPaddingException, InvalidKeyException {
        Log.v(TAG, "decrypt: " + cipherText);
        // Null and empty input come back unchanged. Encrypting "" still yields a non-empty value,
        // and decrypting that value returns "".
        if(cipherText == null || "".equals(cipherText))
            return cipherText;
        KeyStore keyStore = createKeysIfNeeded();
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(getAlias(), null);
        PrivateKey privateKey = privateKeyEntry.getPrivateKey();

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)), cipher);
        // Plaintext length is not known in advance, so bytes are collected one by one and then
        // copied into an array.
        List<Byte> values = new ArrayList<>();
        int nextByte;
        while((nextByte = cipherInputStream.read()) != -1){
            values.add((byte)nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++)
            bytes[i] = values.get(i);

        // UTF-8 matches the encoding used in encrypt.
        cipherText = new String(bytes, 0, bytes.length, "UTF-8");
        return cipherText;
    }

    /**
     * Use this app package name as key alias in keystore
     * @return key alias
     */
    private static String getAlias(){
        // Because the alias is the package name, each app has its own key pair.
        return AppBase.getAppContext().getPackageName();
    }
}
