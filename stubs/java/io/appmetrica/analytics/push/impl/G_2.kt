// Stands in for an AppMetrica Push SDK internal: CallbackRunnable type 17.
package io.appmetrica.analytics.push.impl

class G_2 { companion object { fun a(a: G_2) {} } }
