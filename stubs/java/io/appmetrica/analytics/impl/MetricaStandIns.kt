// Stands in for AppMetrica 7.x obfuscated internals that CallbackRunnable types 11-16 call (renamed: the real jar's L1 and ab are other classes).
package io.appmetrica.analytics.impl

class B0_2 { fun o() {} }

class H2_2 { companion object { fun a(a: H2_2) {} } }

class L1_2 { companion object { fun a(a: L1_2) {} } }

class Q0_2 { companion object { fun b(a: Array<Any?>) {} } }

class ab_2 { companion object { fun a(a: ab_2) {} } }

class d_2 { fun a() {} }
