package com.alvolor.sharedlibs.kaServerUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

public class KaServerUtils {

    /**
     * Enumeration list with all the predefined errors received when communicating with the KaServer
     */
    public enum KaPlatformErrorCode {
        NoError,
        Unknown,
        InvalidInput,
        WrongHash,
        InvalidAppname,
        UserAlreadyExists,
        UserWrongPassword,
        SaveFileDoesNotExist,
        WrongPasswordForSaveFile,
        UserDoesNotExist,
        GiftAlreadyClaimed,
        GiftAlreadySent,
        ConnectionError,
    }

    /**
     * Generate md5 hash with string
     * @param str
     * @return md5 hash string
     */
    public static String md5(String str) {
        // The string is encoded with the platform default charset before hashing.
        return md5(str.getBytes());
    }

    /**
     * Generate md5 hash with byte array
     * @param bytes
     * @return md5 hash String
     */
    public static String md5(byte[] bytes) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            byte [] md5 = md.digest(bytes);

            //convert the byte to hex format
            StringBuffer md5String = new StringBuffer();
            for(int i=0;i<md5.length;i++){
                // OR-ing in 0x100 forces three hex digits, and substring(1,3) keeps the last two
                // with any leading zero. For example, byte 0x0A gives "10a", which becomes "0a".
                md5String.append(Integer.toHexString(0xFF & md5[i] | 0x100).substring(1,3));
            }

            return md5String.toString();
        } catch (OutOfMemoryError |NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Generate md5 hash with array of strings.
     * Strings are joined before hashing.
     * @param str
     * @return md5 hash String
     */
    public static String md5(ArrayList<String> str) {
        // Words are joined with no separator, so ["ab","c"] and ["a","bc"] give the same hash.
        StringBuilder joined = new StringBuilder("");
        for(String word: str){
            joined.append(word);
        }

        return md5(joined.toString());
    }

    /**
     * Checks whether the given hash matches the md5 hash of the string.
     * @param nHash
     * @param str
     * @return BOOL
     */
    public static boolean compareMD5(String nHash, String str) {
        // A null md5 result never equals nHash, so the comparison is false. A null nHash throws.
        if (nHash.equals(md5(str))) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the given hash matches the md5 hash of the bytes.
     * @param nHash
     * @param bytes
     * @return BOOL
     */
    public static boolean compareMD5(String nHash, byte[] bytes) {
        if (nHash.equals(md5(bytes))) {
            return true;
        }
        return false;
    }

    /**
     * Generate a hash from a dicitionary with a specific key to begin the process.
     * @param dictionary
     * @param initialData
     * @return md5 hash String
     */
    public static String generateHash( HashMap<String, String> dictionary, String initialData ) {
        // TreeMap sorts keys in natural String order, so the concatenation does not depend on
        // HashMap iteration order. Only values are joined: {b:"2", a:"1"} gives "12".
        TreeMap<String, String> map = new TreeMap<String, String>(dictionary);
        Set<String> s = map.keySet();

        String joinedValues = "";
        Iterator<String> i = s.iterator();
        while(i.hasNext()) {
            String key = i.next();
            joinedValues = joinedValues + map.get(key);
        }

        // initialData must be a key in the dictionary; its value is hashed. If the key is absent,
        // md5 receives null and throws NullPointerException. With {a:"1", b:"2"} and "a", the
        // result is md5(md5("1") + "12").
        String initialDataHash = md5(map.get(initialData));

        String hashInput = initialDataHash + joinedValues;
        String hash = md5(hashInput);
        return hash;
    }

    /**
     * Generate a hash from a dicitionary with a private key to the server.
     * @param dictionary
     * @param privateKey
     * @return md5 String
     */
    public static String generateHashWithPrivateKey( HashMap<String, String> dictionary, String privateKey ) {
        TreeMap<String, String> map = new TreeMap<String, String>(dictionary);
        Set<String> s = map.keySet();

        String joinedValues = "";
        Iterator<String> i = s.iterator();
        while(i.hasNext()) {
            String key = i.next();
            joinedValues = joinedValues + map.get(key);
        }

        // The private key goes after the sorted values: {a:"1", b:"2"} with key "k" hashes "12k".
        String hashInput = joinedValues + privateKey;
        String hash = md5(hashInput);
        return hash;
    }

    /**
     * Generates a URL string with the dictionary entries appended as GET query parameters.
     * @param dictionary
     * @param host
     * @return URL
     */
    public static String generateUrl( HashMap<String, String> dictionary, String host ){
        String query = "?";

        // HashMap order is unspecified. Keys are appended as given and values URL-encoded. {a:"1",
        // b:"2"} gives host + "?a=1&b=2" in either order. An empty map gives host + "?".
        for (String key : dictionary.keySet()) {
            String value = dictionary.get(key);

            // The query stays exactly "?" only before the first pair, so "&" precedes every later
            // pair.
            if(query.equals("?") == false){
                query += "&";
            }

            query += key;
            query += "=";
            try {
                query += URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return host + query;
    }

    public static KaPlatformErrorCode getErrorCode(String response){
        if (response == null) {
            return KaPlatformErrorCode.Unknown;
        }

        KaPlatformErrorCode error = KaPlatformErrorCode.Unknown;
        // "status" : "ok", in an answer that carries no error code
        if (response.contains("status") && response.contains("ok") && !response.contains("Error::")) {
            return KaPlatformErrorCode.NoError;
        } else if (response.contains("Error::0000001")) {
            return KaPlatformErrorCode.Unknown;
        } else if (response.contains("Error::0000002")) {
            return KaPlatformErrorCode.InvalidInput;
        } else if (response.contains("Error::0000003")) {
            return KaPlatformErrorCode.WrongHash;
        } else if (response.contains("Error::0000004")) {
            return KaPlatformErrorCode.InvalidAppname;
        } else if (response.contains("Error::0000005")) {
            return KaPlatformErrorCode.UserAlreadyExists;
        } else if (response.contains("Error::0000006")) {
            return KaPlatformErrorCode.UserWrongPassword;
        } else if (response.contains("Error::0000011")) {
            return KaPlatformErrorCode.SaveFileDoesNotExist;
        } else if (response.contains("Error::0000012")) {
            return KaPlatformErrorCode.WrongPasswordForSaveFile;
        } else if (response.contains("Error::0000013")) {
            return KaPlatformErrorCode.UserDoesNotExist;
        } else if (response.contains("Error::0000101")) {
            return KaPlatformErrorCode.GiftAlreadyClaimed;
        } else if (response.contains("Error::0000102")) {
            return KaPlatformErrorCode.GiftAlreadySent;
        }

        return  error;
    }

}
