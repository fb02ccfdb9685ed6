package com.draviza.sdk.analytics.model

/**
 * Base of every analytics trace; TraceUtil serialises the fields its subclasses declare.
 */
open class Trace
