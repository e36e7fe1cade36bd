/*
 * Resolves a device identifier once per process and caches it in two volatile static fields, using
 * double-checked locking on SystemUtils.class. The first successful call rejects the main thread,
 * then walks a long decision chain and hands off to one of many reader classes. The chain checks
 * whether a file exists, whether system properties are non-empty, whether the manufacturer or
 * brand matches a decoded name, and the SDK level. Any empty result is replaced by a decoded
 * default. The small boolean helpers at the end repeat the same brand and property tests that the
 * chain writes inline.
 */
package com.netease.htprotect.device;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

/**
 * 获取设备的唯一标识deviceId
 */
public final class DeviceIdentifier {

    /**
     * Build values are read once at class initialisation, so every later check in the chain
     * compares against the same snapshot.
     */
    private static final boolean sdkAtLeastQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    private static final boolean sdkAtLeastP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    private static final boolean sdkAtLeastO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    private static final int sdkInt = Build.VERSION.SDK_INT;
    /**
     * matchesBrand compares a candidate against both manufacturer and brand, so a device matches
     * if either field equals the decoded name.
     */
    private static final String manufacturer = Build.MANUFACTURER;
    private static final String brand = Build.BRAND;
    private static final String product = Build.PRODUCT;

    /**
     * Written before resolved, so a thread that reads resolved as true also sees the final
     * cachedId, because the volatile write establishes that ordering.
     */
    private static volatile String cachedId = null;
    /**
     * Once true it stays true for the life of the process, so the chain runs at most once even
     * when it produced only the default.
     */
    private static volatile boolean resolved = false;

    /**
     * Resolves the identifier once, picking a vendor-specific source by brand, system
     * properties and SDK level. Must not be called on the main thread.
     */
    public static String getDeviceId(Context context) {
        // This is the lock-free fast path. After resolution, callers return without taking the
        // lock.
        if (resolved) {
            return cachedId;
        }

        // Re-checks under the lock so that threads which waited here do not run the chain a second
        // time.
        synchronized (SystemUtils.class) {
            if (resolved) {
                return cachedId;
            }

            // The throw happens before resolved is set, so a later call from a worker thread can
            // still resolve normally.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalArgumentException(
                        decode(new char[]{}, ""));
            }

            // This default survives whenever no branch below assigns a value, or the chosen reader
            // is never called.
            String deviceId = decode(new char[]{}, "");
            // When the file exists, every other branch is skipped. Below Android S the default is
            // kept, because only the S+ path calls the provider reader.
            if (SystemUtils.fileExists(decode(new char[]{},
                    ""))) {
                if (sdkInt >= Build.VERSION_CODES.S) {
                    deviceId = PropertyProviderReader.getProviderProperty(context);
                }
            } else if (!TextUtils.isEmpty(
                    SystemUtils.getSystemProperty(decode(new char[]{},
                            ""), ""))) {
                // The same property is read a second time, once to test it and once to use it as
                // the identifier itself.
                deviceId = SystemUtils.getSystemProperty(
                        decode(new char[]{},
                                ""), "");
            } else if (matchesBrand(decode(new char[]{},
                    "")) && sdkAtLeastQ) {
                deviceId = IdentifierFetcher.fetchIdentifier(context);
            } else {
                boolean brandMatched = matchesBrand(decode(new char[]{},
                        ""));
                // This path needs Android R or higher and an empty stored property. Otherwise
                // control moves to the next test, and then possibly to the reflective fallback.
                if ((brandMatched || !TextUtils.isEmpty(SystemUtils.getSystemProperty(decode(new char[]{},
                                ""), ""))) && sdkInt >= Build.VERSION_CODES.R && !hasStoredIdValue()) {
                    deviceId = SettingsIdReader.getDeviceId(context);
                } else if (!matchesBrand(decode(new char[]{},
                        "")) && !matchesBrand(decode(new char[]{}, ""))
                        && !hasStoredIdValue() && TextUtils.isEmpty(SystemUtils.getSystemProperty(decode(new char[]{}, ""), ""))) {
                    // This block is reached only when neither brand matches, the stored property
                    // is empty, and the other checked property is empty. The branches below are
                    // tried in order, and the first match wins.
                    if ((matchesBrand(decode(new char[]{},
                            "")) || matchesBrand(decode(new char[]{}, ""))
                            || matchesBrand(decode(new char[]{}, ""))) && sdkAtLeastQ) {
                        deviceId = ServiceIdReader2.getServiceId(context);
                    } else if ((matchesBrand(decode(new char[]{},
                            "")) || matchesBrand(decode(new char[]{}, ""))
                            || Build.DISPLAY
                            .toUpperCase()
                            .contains(decode(new char[]{}, "")))
                            && sdkAtLeastQ) {
                        // ProviderCache is a shared singleton, and its secondary field selects
                        // which of its sources resolveValue reads.
                        ProviderCache providerCache = ProviderCache.getInstance();
                        deviceId = providerCache.resolveValue(context, providerCache.secondary);
                    } else if (matchesBrand(decode(new char[]{},
                            "")) && sdkAtLeastQ) {
                        deviceId = ProviderBundleIdReader.getProviderBundleId(context);
                    } else if ((matchesBrand(decode(new char[]{}, ""))
                            || matchesBrand(decode(new char[]{}, ""))
                            || matchesBrand(decode(new char[]{}, ""))
                            || product.toUpperCase().startsWith(
                            decode(new char[]{}, ""))
                            || !TextUtils.isEmpty(
                            SystemUtils.getSystemProperty(decode(new char[]{},
                                    ""), ""))) && sdkInt >= Build.VERSION_CODES.LOLLIPOP) {

                        // The reader is chosen by which packages are installed. If neither of the
                        // first two packages nor the third is present, deviceId keeps its default.
                        boolean hasServicePackage = SystemUtils.hasPackage(context,
                                ServiceIdReaderV2.decodeStringV2(new char[]{},
                                        ""))
                                || SystemUtils.hasPackage(context, ServiceIdReaderV2
                                .decodeStringV2(new char[]{}, ""));
                        if (hasServicePackage) {
                            deviceId = ServiceIdReaderV2.getServiceIdV2(context);
                        } else if (SystemUtils.hasPackage(context,
                                ServiceIdReader3.decodeString(
                                        new char[]{},
                                        ""))) {
                            deviceId = ServiceIdReader3.getServiceId(context);
                        }
                    } else if (matchesBrand(decode(new char[]{},
                            "")) && sdkAtLeastQ) {
                        deviceId = ServiceClassIdReader.getServiceIdByClassName(context);
                    } else if ((matchesBrand(decode(new char[]{},
                            "")) || !TextUtils.isEmpty(
                            SystemUtils.getSystemProperty(decode(new char[]{},
                                    ""), ""))) && sdkAtLeastO) {
                        deviceId = ProviderIdReader.getProviderId(context);
                    } else if ((matchesBrand(decode(new char[]{},
                            "")) || matchesBrand(decode(new char[]{},
                                    ""))
                            || matchesBrand(decode(new char[]{},
                            ""))
                            || matchesBrand(decode(new char[]{},
                                    ""))
                            || !TextUtils.isEmpty(
                            SystemUtils.getSystemProperty(decode(new char[]{},
                                    ""), ""))) && sdkInt >= Build.VERSION_CODES.M) {
                        deviceId = SecureSettingsIdReader.getSecureSettingsId(context);
                    } else if (matchesBrand(decode(new char[]{},
                            "")) && sdkAtLeastQ) {
                        deviceId = DeclaredTokenLoader.loadDeclaredToken(context);
                    } else if (!TextUtils.isEmpty(
                            SystemUtils.getSystemProperty(decode(new char[]{},
                                    ""), "")) && sdkAtLeastQ) {
                        deviceId = ServiceIdReader.getServiceId(context);
                    } else if ((matchesBrand(decode(new char[]{},
                            "")) || matchesBrand(decode(new char[]{},
                            "")))
                            && sdkAtLeastQ) {
                        deviceId = DeviceIdReader.getDeviceId(context);
                    } else if (matchesBrand(decode(new char[]{},
                            "")) && sdkAtLeastQ) {
                        deviceId = DeviceIdServiceClient.getDeviceId(context);
                    } else if (matchesBrand(decode(new char[]{},
                            "")) && sdkAtLeastQ) {
                        deviceId = GlobalSettingsIdReader.getGlobalSettingId(context);
                    } else {
                        // The property is read once here and compared case-insensitively. A null
                        // or empty value fails the isEmpty test before equalsIgnoreCase runs.
                        String propertyValue = SystemUtils.getSystemProperty(decode(new char[]{}, ""), "");
                        if (!TextUtils.isEmpty(propertyValue)
                                && propertyValue.equalsIgnoreCase(decode(new char[]{}, "")) && sdkAtLeastQ) {
                            deviceId = KeyguardInfoReader.getSystemInfo(context);
                        } else if ((!TextUtils.isEmpty(SystemUtils.getSystemProperty(decode(new char[]{},
                                ""), "")) || matchesBrand(decode(new char[]{}, ""))) && sdkInt >= Build.VERSION_CODES.S_V2) {
                            deviceId = SecureSettingsReader.getSecureSettingId(context);
                        } else if (SystemUtils.getSystemProperty(decode(new char[]{}, ""), "")
                                .contains(decode(new char[]{},
                                        "")) && sdkInt >= Build.VERSION_CODES.M) {
                            deviceId = DeviceIdentity.getDeviceId(context);
                        }
                    }
                } else {
                    // This reflective loader handles every case that failed the compound test
                    // above, for example when the stored property is non-empty.
                    deviceId = ReflectiveTokenLoader.loadToken(context);
                }
            }

            // Both null and "" count as empty, so a reader that fails quietly still leaves a
            // non-null cachedId.
            if (TextUtils.isEmpty(deviceId)) {
                cachedId = decode(new char[]{}, "");
            } else {
                cachedId = deviceId;
            }
            // resolved is set last, after cachedId, so the unsynchronised read on the fast path
            // never sees resolved true with a stale id.
            resolved = true;
            return cachedId;
        }
    }

    /**
     * Decodes an obfuscated string in place using the given key.
     */
    private static String decode(char[] chars, String key) {
        // The key must be non-empty whenever chars is non-empty, or the i % keyLen below divides
        // by zero. The array is overwritten in place and then copied into the returned String.
        int keyLen = key.length();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // Chars above 0xFF skip the byte mixing and are only XORed with the low byte of the
            // key char. For example, 0x101 with key 'A' (0x41) gives 0x140.
            if (c > 0xFF) {
                int keyIdx = i % keyLen;
                char keyChar = key.charAt(keyIdx);
                char decoded = (char) ((c ^ (keyChar & 0xFF)) & 0xFFFF);
                chars[i] = decoded;
            } else {
                // For byte inputs this rotates right by one bit. The position i is then mixed in
                // by an add and an XOR, so the same char decodes differently at different indexes.
                int r = ((c << 7) | (c >> 1)) & 0xFF;
                r = (r + (i & 0xFF)) & 0xFF;
                r = (r ^ (i & 0xFF)) & 0xFF;
                r = (r + 0x61) & 0xFF;
                // The two shifted parts never share a bit, so this XOR acts as a second one-bit
                // right rotation.
                r = ((r << 7) & 0xFF) ^ ((r >> 1) & 0xFF);
                r = (r - 0x9F) & 0xFF;
                // This is a left rotation by 5 bits. Traced for c = 0x02, i = 0, key 'A': 0x01,
                // 0x01, 0x01, 0x62, 0x31, 0x92, 0x52, and finally 0x52 ^ 0x41 = 0x13.
                r = ((r << 5) | (r >> 3)) & 0xFF;

                int keyIdx = i % keyLen;
                char keyChar = key.charAt(keyIdx);
                // The key repeats cyclically by index, and only its low byte is used.
                r = (r ^ (keyChar & 0xFF)) & 0xFF;

                chars[i] = (char) r;
            }
        }
        return new String(chars);
    }

    private static boolean isTargetBrand() {
        return matchesBrand(decode(new char[]{}, ""));
    }

    /**
     * Returns false for null or empty names, so an empty decoded name never matches a device whose
     * build fields are empty.
     */
    private static boolean matchesBrand(String brandName) {
        if (brandName == null || brandName.isEmpty()) {
            return false;
        }
        // equalsIgnoreCase tolerates differences in case between vendor strings, and it returns
        // false if manufacturer or brand is null.
        return brandName.equalsIgnoreCase(manufacturer) || brandName.equalsIgnoreCase(brand);
    }

    private static boolean isVendorTwo() {
        return matchesBrand(decode(new char[]{}, ""));
    }

    /**
     * Combines two brand checks with a case-insensitive substring test on the upper-cased display
     * string.
     */
    private static boolean isDisplayMatch() {
        return matchesBrand(decode(new char[]{}, ""))
                || matchesBrand(decode(new char[]{}, ""))
                || Build.DISPLAY.toUpperCase().contains(decode(new char[]{}, ""));
    }

    private static boolean isVendorThree() {
        return matchesBrand(decode(new char[]{}, ""));
    }

    private static boolean isVendorFour() {
        return matchesBrand(decode(new char[]{}, ""));
    }

    private static boolean isVendorFive() {
        return matchesBrand(decode(new char[]{}, ""))
                || matchesBrand(decode(new char[]{}, ""));
    }

    private static boolean isVendorSix() {
        return matchesBrand(decode(new char[]{}, ""))
                || matchesBrand(decode(new char[]{}, ""));
    }

    /**
     * Like several helpers below, this ORs a brand match with a non-empty system property. It
     * mirrors a condition in the main chain.
     */
    private static boolean hasVendorOrIdFallback() {
        return matchesBrand(decode(new char[]{}, ""))
                || !TextUtils.isEmpty(SystemUtils.getSystemProperty(decode(new char[]{}, ""), ""));
    }

    private static boolean hasStoredId() {
        return !TextUtils.isEmpty(SystemUtils.getSystemProperty(decode(new char[]{}, ""), ""));
    }

    /**
     * Returns true when the property lookup, with "" as its fallback, gives a non-empty value.
     * getDeviceId inverts this to rule out the R branch and the block at the middle of the chain.
     */
    private static boolean hasStoredIdValue() {
        return !TextUtils.isEmpty(SystemUtils.getSystemProperty(decode(new char[]{}, ""), ""));
    }

    private static boolean isVendorSeven() {
        return matchesBrand(decode(new char[]{}, ""))
                || matchesBrand(decode(new char[]{}, ""))
                || matchesBrand(decode(new char[]{}, ""));
    }

    /**
     * Besides the brand checks, this matches a decoded prefix of the upper-cased product name.
     */
    private static boolean isAnyKnownVendor() {
        return matchesBrand(decode(new char[]{}, ""))
                || matchesBrand(decode(new char[]{}, ""))
                || matchesBrand(decode(new char[]{}, ""))
                || product.toUpperCase().startsWith(decode(new char[]{}, ""))
                || !TextUtils.isEmpty(SystemUtils.getSystemProperty(decode(new char[]{}, ""), ""));
    }

    private static boolean hasIdOrVendor() {
        return matchesBrand(decode(new char[]{}, ""))
                || !TextUtils.isEmpty(SystemUtils.getSystemProperty(decode(new char[]{}, ""), ""));
    }

    private static boolean hasIdValue() {
        return !TextUtils.isEmpty(SystemUtils.getSystemProperty(decode(new char[]{}, ""), ""));
    }

    private static boolean isAnyKnownVendorOrId() {
        return matchesBrand(decode(new char[]{}, ""))
                || matchesBrand(decode(new char[]{}, ""))
                || matchesBrand(decode(new char[]{}, ""))
                || matchesBrand(decode(new char[]{}, ""))
                || !TextUtils.isEmpty(SystemUtils.getSystemProperty(decode(new char[]{}, ""), ""));
    }

    private static boolean isVendorEight() {
        return matchesBrand(decode(new char[]{}, ""));
    }

    private static boolean hasIdValueAlt() {
        return !TextUtils.isEmpty(SystemUtils.getSystemProperty(decode(new char[]{}, ""), ""));
    }

    /**
     * contains is called directly on the lookup result, so it relies on getSystemProperty
     * returning a non-null string.
     */
    private static boolean idContainsMarker() {
        return SystemUtils.getSystemProperty(decode(new char[]{}, ""), "").contains(decode(new char[]{}, ""));
    }

    private static boolean hasIdOrVendorNine() {
        return !TextUtils.isEmpty(SystemUtils.getSystemProperty(decode(new char[]{}, ""), ""))
                || matchesBrand(decode(new char[]{}, ""));
    }

    private static boolean isVendorTen() {
        return matchesBrand(decode(new char[]{}, ""));
    }

    /**
     * The null and empty check comes before the case-insensitive comparison, so an unset property
     * counts as no match.
     */
    private static boolean idEqualsMarker() {
        String value = SystemUtils.getSystemProperty(decode(new char[]{}, ""), "");
        return !TextUtils.isEmpty(value) && value.equalsIgnoreCase(decode(new char[]{}, ""));
    }

    private static boolean hasIdValueThird() {
        return !TextUtils.isEmpty(SystemUtils.getSystemProperty(decode(new char[]{}, ""), ""));
    }

    private static boolean hasIdRaw() {
        // Tests only for a path's existence, the same check that opens the decision chain.
        return SystemUtils.fileExists(decode(new char[]{}, ""));
    }
}
