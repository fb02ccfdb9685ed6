/*
 * Models a payment tracking record and assembles it through three fluent builders, one per stage.
 * Each builder wraps a fresh Purchase and copies arguments into its string fields through chained
 * setters that return the builder itself. build() then stamps the trace field and returns that
 * same wrapped instance rather than a copy. The two create overloads differ only in price type,
 * and each picks a builder by its trace argument. Category stays "purchase" whatever stage is
 * recorded.
 */
package com.draviza.sdk.analytics.model

import com.draviza.sdk.analytics.annotation.JsonName
import kotlin.math.absoluteValue

/**
 * 支付数据
 */
class Purchase : Trace() {
    @JsonName(name = "category")
    val category: String = "purchase"

    /**
     * Set only by a builder's build(), to "purchase", "delivery" or "create". It stays empty for
     * an object made directly or through create's fallback branch.
     */
    @JsonName(name = "trace")
    var trace: String = ""
    @JsonName(name = "orderNum")
    var orderNum: String = ""
    @JsonName(name = "productId")
    var productId: String = ""
    /**
     * Holds non-negative decimal text produced by the price setters, or empty when no parseable
     * value was given.
     */
    @JsonName(name = "price")
    var price: String = ""
    @JsonName(name = "currency")
    var currency: String = ""
    @JsonName(name = "playerId")
    var playerId: String = ""
    @JsonName(name = "serverId")
    var serverId: String = ""
    @JsonName(name = "roleId")
    var roleId: String = ""
    @JsonName(name = "roleName")
    var roleName: String = ""
    @JsonName(name = "cpExtProps")
    var cpExtProps: String = ""



    /**
     * Ignores the receiver's own fields and returns a new object. Matching is exact and
     * case-sensitive, so "Purchase" or " order" falls to the else branch.
     */
    fun create(trace: String,  orderNum: String, productId: String, price: String, currency: String, playerId: String, serverId: String,
               roleId: String, roleName: String, cpExtProps: String): Purchase {
        return when (trace) {
            "purchase" -> {
                purchase().orderNum(orderNum).productId(productId).price(price).currency(currency).playerId(playerId)
                    .serverId(serverId).roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            }
            "delivery" -> {
                delivery().orderNum(orderNum).productId(productId).price(price).currency(currency).playerId(playerId)
                    .serverId(serverId).roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            }
            "order" -> {
                // The order builder stamps trace as "create", so create("order", ...) yields a
                // record whose trace is "create", not "order".
                order().orderNum(orderNum).productId(productId).price(price).currency(currency).playerId(playerId)
                    .serverId(serverId).roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            }
            else -> {
                // Unknown stage: every argument is dropped and an all-empty Purchase is returned,
                // with trace left empty.
                Purchase()
            }
        }
    }

    /**
     * Same dispatch as the String overload, but the Double price is always stored, since there is
     * no parse step that could skip it.
     */
    fun create(trace: String, orderNum: String, productId: String, price: Double, currency: String, playerId: String, serverId: String,
               roleId: String, roleName: String, cpExtProps: String): Purchase {
        return when (trace) {
            "purchase" -> {
                purchase().orderNum(orderNum).productId(productId).price(price).currency(currency).playerId(playerId)
                    .serverId(serverId).roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            }
            "delivery" -> {
                delivery().orderNum(orderNum).productId(productId).price(price).currency(currency).playerId(playerId)
                    .serverId(serverId).roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            }
            "order" -> {
                order().orderNum(orderNum).productId(productId).price(price).currency(currency).playerId(playerId)
                    .serverId(serverId).roleId(roleId).roleName(roleName).cpExtProps(cpExtProps).build()
            }
            else -> {
                Purchase()
            }
        }
    }

    /**
     * Builder for the order stage. As a data class, its copy() copies the reference, so a copy
     * shares the same Purchase rather than cloning it.
     */
    data class order(var purchase: Purchase = Purchase()) {
        fun orderNum(orderNum: String): order {
            purchase.orderNum = orderNum
            return this
        }

        fun productId(productId: String): order {
            purchase.productId = productId
            return this
        }

        /**
         * Text that does not parse as a double, such as "" or "12,5", leaves the previous price
         * untouched. A parsed value is stored as its absolute value in Double form, so "-12.5"
         * becomes "12.5" and "12" becomes "12.0".
         */
        fun price(price: String): order {
            if (price.toDoubleOrNull() != null) {
                purchase.price = price.toDouble().absoluteValue.toString()
            }
            return this
        }

        /**
         * Uses Double.toString output: -3.0 gives "3.0", but 12345678.0 gives "1.2345678E7", so
         * large amounts switch to exponent notation.
         */
        fun price(price: Double): order {
            purchase.price = price.absoluteValue.toString()
            return this
        }

        fun currency(currency: String): order {
            purchase.currency = currency
            return this
        }

        fun playerId(playerId: String): order {
            purchase.playerId = playerId
            return this
        }

        fun serverId(serverId: String): order {
            purchase.serverId = serverId
            return this
        }

        fun roleId(roleId: String): order {
            purchase.roleId = roleId
            return this
        }

        fun roleName(roleName: String): order {
            purchase.roleName = roleName
            return this
        }

        fun cpExtProps(cpExtProps: String): order {
            purchase.cpExtProps = cpExtProps
            return this
        }

        /**
         * Returns the wrapped instance itself, so setters called on this builder afterwards still
         * change the returned Purchase.
         */
        fun build(): Purchase {
            purchase.trace = "create"
            return purchase
        }
    }

    /**
     * Trace Purchase Model
     */
    data class purchase(var purchase: Purchase = Purchase()) {
        /**
         * Same setters as the order builder; only the trace stamped in build() differs.
         */
        fun orderNum(orderNum: String): purchase {
            purchase.orderNum = orderNum
            return this
        }

        fun productId(productId: String): purchase {
            purchase.productId = productId
            return this
        }

        /**
         * Same parse rule as the order builder: unparsable text is skipped and parsed values lose
         * their sign.
         */
        fun price(price: String): purchase {
            if (price.toDoubleOrNull() != null) {
                purchase.price = price.toDouble().absoluteValue.toString()
            }
            return this
        }

        fun price(price: Double): purchase {
            purchase.price = price.absoluteValue.toString()
            return this
        }

        fun currency(currency: String): purchase {
            purchase.currency = currency
            return this
        }

        fun playerId(playerId: String): purchase {
            purchase.playerId = playerId
            return this
        }

        fun serverId(serverId: String): purchase {
            purchase.serverId = serverId
            return this
        }

        fun roleId(roleId: String): purchase {
            purchase.roleId = roleId
            return this
        }

        fun roleName(roleName: String): purchase {
            purchase.roleName = roleName
            return this
        }

        fun cpExtProps(cpExtProps: String): purchase {
            purchase.cpExtProps = cpExtProps
            return this
        }

        /**
         * Stamps "purchase"; calling build() twice on one builder returns the same object both
         * times.
         */
        fun build(): Purchase {
            purchase.trace = "purchase"
            return purchase
        }
    }

    /**
     * Trace Delivery Model
     */
    data class delivery(var purchase: Purchase = Purchase()) {
        fun orderNum(orderNum: String): delivery {
            purchase.orderNum = orderNum
            return this
        }

        fun productId(productId: String): delivery {
            purchase.productId = productId
            return this
        }

        /**
         * Same sign-dropping conversion; a blank string keeps whatever price was already set,
         * which is empty by default.
         */
        fun price(price: String): delivery {
            if (price.toDoubleOrNull() != null) {
                purchase.price = price.toDouble().absoluteValue.toString()
            }
            return this
        }

        fun price(price: Double): delivery {
            purchase.price = price.absoluteValue.toString()
            return this
        }

        fun currency(currency: String): delivery {
            purchase.currency = currency
            return this
        }

        fun playerId(playerId: String): delivery {
            purchase.playerId = playerId
            return this
        }

        fun serverId(serverId: String): delivery {
            purchase.serverId = serverId
            return this
        }

        fun roleId(roleId: String): delivery {
            purchase.roleId = roleId
            return this
        }

        fun roleName(roleName: String): delivery {
            purchase.roleName = roleName
            return this
        }

        fun cpExtProps(cpExtProps: String): delivery {
            purchase.cpExtProps = cpExtProps
            return this
        }

        /**
         * Stamps "delivery", matching the stage name passed to create.
         */
        fun build(): Purchase {
            purchase.trace = "delivery"
            return purchase
        }
    }
}
