/*
 * Reads an identifier from a remote AIDL service in one specific package and returns null when the
 * package is missing, the bind fails or the remote call throws. It binds with an explicit intent,
 * gets the binder through a BinderWaiter, makes a single getId call and unbinds after any
 * successful bind. decode uses the same byte steps as DeviceIdentity's routine with different
 * constants.
 */
package com.netease.htprotect.device;

import com.netease.htprotect.device.RemoteTokenProvider.BinderWaiter;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public final class ServiceIdReader {

    /** 通过 AIDL 远程服务获取 id，失败返回 null */
    public static String getServiceId(Context context) {
        try {
            // 已安装指定包时才绑定服务
            if (!SystemUtils.hasPackage(context, decode(new char[]{},
                ""))) {
                // The package check runs before any intent is built, so an absent package never
                // triggers a bind.
                return null;
            }
            Intent intent = new Intent(decode(new char[]{}, ""));
            intent.setPackage(decode(new char[]{},
                ""));
            BinderWaiter waiter = new BinderWaiter();
            // The unbind in the finally block runs only when bindService returned true.
            if (context.bindService(intent, waiter, Context.BIND_AUTO_CREATE)) {
                try {
                    if (waiter.bound) {
                        throw new IllegalStateException();
                    }
                    waiter.bound = true;
                    IBinder binder = waiter.awaitBinder();
                    // 通过 Stub 转成 RemoteIdService
                    RemoteIdService service = RemoteIdService.Stub.asInterface(binder);
                    // The id is returned from inside the try, and the finally block still unbinds
                    // before the method exits.
                    return service.getId();
                } catch (Exception ignored) {
                    // 其它异常：忽略并返回 null
                } finally {
                    try {
                        // 解除绑定，避免泄漏
                        context.unbindService(waiter);
                    } catch (Exception ignored) {
                        // 解绑失败忽略
                    }
                }
            }
        } catch (Exception ignored) {
            // 兜底避免异常冒泡到主流程
        }
        // Reached when the bind is refused, the waiter is already marked bound, or any exception
        // occurs.
        return null;
    }

    /** XOR字符解密算法 */
    private static String decode(char[] data, String key) {
        int max = key.length();
        int i = 0;
        while (i < data.length) {
            char out;
            int c = data[i];
            if (c > 255) {
                out = (char)((c ^ (key.charAt(i % max) & 0xFF)) & '\uFFFF');
            } else {
                c = (c << 7 | c >> 1) & 0xFF;
                // The position XOR here uses the full i rather than its low byte, and the
                // following add of 194 masks the value back into 0..255.
                c = (c + i & 0xFF) ^ i;
                c = (c + 194) & 0xFF;
                c = (c << 7 & 0xFF ^ c >> 1 & 0xFF) & 0xFF;
                // Subtracts 62 modulo 256; apart from the constants 194 and 62, the steps match
                // DeviceIdentity.decode.
                c = (c - 62) & 0xFF;
                c = (c << 5 | c >> 3) & 0xFF;
                c = (c ^ key.charAt(i % max)) & 0xFF;
                out = (char)((char)c & 0xFF);
            }
            data[i] = out;
            ++i;
        }
        return new String(data);
    }
}
