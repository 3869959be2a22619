/*
 * Wraps group messages for transport. With a non-blank group code, the MessageProtocol JSON is
 * encrypted with AES-GCM under a key hashed from that code and placed in a JSON envelope, and
 * decoding reverses this. A blank code passes plain JSON both ways. Both ends must use the same
 * group code, because the key depends only on it. Encoding failures propagate as the original
 * exception, while decoding failures yield null.
 */
package com.example.notifysync.network;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * 全局信道加密编解码器
 * 使用确定性密钥派生 + AES-GCM 对分组消息信封进行加密
 */
public final class SecureMessageCodec {
    public static final SecureMessageCodec INSTANCE = new SecureMessageCodec();

    private SecureMessageCodec() {}

    private static final String KEY_NAMESPACE = "NotifySync::Transport::v1::";
    private static final String AES_MODE = "AES/GCM/NoPadding";
    private static final String KEY_ALGORITHM = "AES";
    private static final int IV_LENGTH_BYTES = 12;
    private static final int GCM_TAG_LENGTH_BITS = 128;
    private static final String ENVELOPE_FLAG = "__enc";

    private static final Gson gson = new Gson();
    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Hashes the namespace prefix joined to the group code with SHA-256, giving 32 bytes and so an
     * AES-256 key; the same code always yields the same key.
     */
    private SecretKeySpec buildKey(String groupCode) throws NoSuchAlgorithmException {
        String material = KEY_NAMESPACE + groupCode;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(material.getBytes(Charsets.UTF_8));
        return new SecretKeySpec(digest, KEY_ALGORITHM);
    }

    public String encodeForGroup(GroupMessage message, String groupCode) {
        try {
            if (StringsKt.isBlank(groupCode)) {
                return MessageProtocol.INSTANCE.serialize(message);
            }
            byte[] plain = MessageProtocol.INSTANCE.serialize(message).getBytes(Charsets.UTF_8);
            byte[] iv = new byte[IV_LENGTH_BYTES];
            // A fresh random 12-byte IV for each message, because GCM needs a distinct IV for
            // every encryption under one key.
            secureRandom.nextBytes(iv);

            Cipher cipher = Cipher.getInstance(AES_MODE);
            cipher.init(Cipher.ENCRYPT_MODE, buildKey(groupCode),
                    new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv));
            byte[] cipherBytes = cipher.doFinal(plain);

            // The envelope shape is {"__enc":1,"iv":base64,"data":base64}, where data holds the
            // ciphertext with the 16-byte GCM tag that doFinal appends.
            Map<String, Object> envelope = MapsKt.mapOf(
                    new Pair(ENVELOPE_FLAG, Integer.valueOf(1)),
                    new Pair("iv", Base64.encodeToString(iv, Base64.NO_WRAP)),
                    new Pair("data", Base64.encodeToString(cipherBytes, Base64.NO_WRAP))
            );
            return gson.toJson(envelope);
        } catch (Throwable e) {
            // Rethrows the caught exception unchanged, so callers see the original checked
            // exception without this method declaring it.
            throw sneakyThrow(e);
        }
    }

    public GroupMessage decodeForGroup(String raw, String groupCode) {
        if (StringsKt.isBlank(raw)) return null;
        if (StringsKt.isBlank(groupCode)) {
            return MessageProtocol.INSTANCE.deserialize(raw);
        }

        // Malformed JSON makes parseString throw, which is caught below and returns null; text
        // that parses to a non-object JSON value goes to deserialize as it is.
        try {
            JsonElement parsedJson = JsonParser.parseString(raw);
            boolean notJsonObject = !(parsedJson instanceof JsonObject);
            if (notJsonObject) {
                return MessageProtocol.INSTANCE.deserialize(raw);
            }

            JsonObject obj;
            if (parsedJson instanceof JsonObject) {
                obj = (JsonObject) parsedJson;
            } else {
                throw new IllegalStateException("Not a JSON Object: " + parsedJson);
            }

            // With a group code set, an object lacking the __enc flag is rejected with null rather
            // than read as plain JSON.
            boolean hasEnvelope = obj.has(ENVELOPE_FLAG);
            boolean isLegacyBody = !hasEnvelope;
            if (isLegacyBody) {
                return null;
            }
            return decodeEncryptedEnvelope(obj, groupCode);
        } catch (Exception e) {
            return null;
        }
    }

    private GroupMessage decodeEncryptedEnvelope(JsonObject obj, String groupCode)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // A missing iv or data field yields null; a field that is present but not a JSON primitive
        // makes getAsString throw, which the caller turns into null.
        JsonElement ivElem = obj.get("iv");
        String ivBase64 = ivElem != null ? ivElem.getAsString() : null;
        boolean hasNoIv = ivBase64 == null;
        if (hasNoIv) return null;

        JsonElement dataElem = obj.get("data");
        String dataBase64 = dataElem != null ? dataElem.getAsString() : null;
        boolean hasNoData = dataBase64 == null;
        if (hasNoData) return null;

        byte[] iv = Base64.decode(ivBase64, Base64.NO_WRAP);
        byte[] cipherBytes = Base64.decode(dataBase64, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(Cipher.DECRYPT_MODE, buildKey(groupCode),
                new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv));
        // doFinal checks the GCM tag and throws when key or data do not match, for example under a
        // different group code, and the caller maps that to null.
        byte[] plain = cipher.doFinal(cipherBytes);
        return MessageProtocol.INSTANCE.deserialize(new String(plain, Charsets.UTF_8));
    }

    /** 原样抛出受检异常，不声明 throws */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
