/*
 * Extends the push SDK's PushService unchanged; the base class supplies all behavior.
 */
package com.quadania.bob;

import com.igexin.sdk.PushService;

public class BobPushService extends PushService {
}
