/*
 * Collects the string keys under which game and SDK settings are passed around, such as in an
 * SDKParams map of String to String, as the SDK_PARAMS comment describes. Each key is a const val,
 * so its text is inlined at every use site. If the text of a key changes, lookups with the new
 * text miss entries written under the old one, so writers and readers must be rebuilt together.
 */
package com.draviza.sdk.model

object SDKParamKey {
    /**
     * 游戏id
     */
    const val GAME_ID = "gameId"
    /**
     * 包id
     */
    const val PACKAGE_ID = "packageId"
    /**
     * 游戏区服id
     */
    const val STRING_ZONE_ID = "zone_id"
    /**
     * 游戏区服名称
     */
    const val STRING_ZONE_NAME = "zone_name"
    /**
     * 游戏角色id
     */
    const val STRING_ROLE_ID = "role_id"
    /**
     * 游戏角色名称
     */
    const val STRING_ROLE_NAME = "role_name"
    /**
     * 游戏角色等级
     */
    const val STRING_ROLE_LEVEL = "role_level"
    /**
     * 回调通道
     */
    const val CALLBACK_INFO = "callback_info"
    /**
     * 商品名称
     */
    const val PRODUCT_NAME = "product_name"
    /**
     * 商品id
     */
    const val PRODUCT_ID = "product_id"
    /**
     *应用程序包版本
     */
    const val GAME_VERSION= "game_version"
    /**
     * 游戏渠道
     */
    const val GAME_CHANNEL = "game_channel"
    /**
     * 游戏大区
     */
    const val GAME_REGION = "game_region"
    /**
     * cp订单号
     */
    const val CP_ORDER_ID = "cp_order_id"
    /**
     * 是否测试服
     */
    const val BOOL_TEST_SERVER_ENABLE = "test_server_enable"
    /**
     * 是否开启日志
     */
    const val BOOL_PURCHASE_DEBUG_ENABLE = "bool_purchase_debug_enable"
    /**
     * 是否开启访客登录
     */
    const val BOOL_GUEST_LOGIN_ENABLE = "guest_login_enable"
    /**
     * 接入游戏通知地址
     */
    const val NOTIFY_URL = "notify_url"
    /*
    * 包的地址，测试环境，正式环境
    * */
    const val BOOL_SERVER_ADDRESS = "server_address"
    /*
  * sdk的版本
  * */
    const val SDK_Version = "sdk_version"
    /**
     * If kept in an SDKParams map, which holds only String values, this flag and the other BOOL_
     * keys are written and read as text rather than as booleans.
     */
    const val BOOL_AGREEMENT_ENABLE = "agreement_enable"

    const val PROMOTION_TYPE = "promotion_type"

    /**
     * 服务条款的链接
     */
    const val SERVER_AGREEMENT_URL = "server_agreement_url"

    /**
     * 隐私协议的链接
     */
    const val PRIVACY_AGREEMENT_URL = "privacy_agreement_url"

    /**
     * 支付方式
     */
    const val PAY_WAY = "pay_way"

    /**
     * 支付版本
     */
    const val PAY_VERSION = "pay_version"
    /**
     * This is only the name of the entry; the public key value itself is supplied under this name
     * by whoever fills the parameters.
     */
    const val ONESTORE_PUBLIC_KEY = "onestore_public_key"
    /**
     * 社交动作
     */
    const val SOCIAL_ACTION = "social_action"

    /**
     * hmsAccount_manager:使用华为hms
     */
    const val ACCOUNT_MANAGER = "account_manager"
    /**
     * 授权登录打开网页的类型
     */
    const val STRING_WEB_JSON = "web_json"
    /**
     * Sits beside STRING_WEB_JSON, which the comment above ties to the web page opened during
     * authorized login; the two keys hold separate entries.
     */
    const val STRING_WEB_URL = "web_url"
    /**
     * 是否固定结算价格
     */
    const val PURCHASE_FIX = "purchase_fix"

    /**
     * 补填账号信息
     */
    const val INHERIT_ACTION = "inheritance_action"

    /**
     * 绑定设备信息存储的 key
     */
    const val DEVICE_BIND_ACTION = "device_bind_action"
    /**
     * Each target gets its own key text, distinct from DEVICE_BIND_ACTION, so the Facebook and
     * Google bindings are kept under separate entries.
     */
    const val DEVICE_BIND_TO_FACEBOOK = "device_bind_to_facebook"
    const val DEVICE_BIND_TO_GOOGLE = "device_bind_to_google"

    /**
     * These keys name the parts of a Facebook share: image URI, quote text, content URL and tag;
     * the invite key follows the same facebook_ prefix.
     */
    const val FACEBOOK_SHARE_IMAGE_URI = "facebook_share_image_uri"
    const val FACEBOOK_SHARE_QUOTE = "facebook_share_quote"
    const val FACEBOOK_SHARE_CONTENT_URL = "facebook_share_content_url"
    const val FACEBOOK_SHARE_TAG = "facebook_share_tag"
    const val FACEBOOK_INVITE_CONTENT = "facebook_invite_content"

    /**
     * The key text does not always follow the word order of the constant's name
     * (EVENT_UNLOCKED_ACHIEVEMENT maps to event_achievement_unlocked), so search by value when
     * tracing an event.
     */
    const val EVENT_UNLOCKED_ACHIEVEMENT = "event_achievement_unlocked"
    const val EVENT_ACHIEVED_LEVEL = "event_level_achieved"
    const val EVENT_COMPLETED_REGISTRATION = "event_complete_registration"
    const val EVENT_COMPLETED_TUTORIAL = "event_tutorial_completion"
    const val EVENT_AD_CLICK = "event_ad_click"
    const val EVENT_AD_VIEW = "event_ad_view"
    const val EVENT_RATED = "event_rated"
    const val EVENT_SHARE = "event_share"

    /**
     * 广告标识参数
     */
    const val GOOGLE_AD_ID = "google_ad_id"

    /**
     * The stored key text is the short af_key, not the constant's name.
     */
    const val APPSFLYER_KEY = "af_key"
    const val FIREBASE_SENDER_ID = "firebase_sender_id"

    /**
     * 功能弹窗标识参数
     */
    const val POPUP_WINDOW = "popup_window"

    /**
     * 功能弹窗描述参数
     */
    const val POPUP_WINDOW_DATA = "popup_window_data"

    /**
     * sdk 提供给游戏侧传递的参数对象，是一个SDKParams<String,String>对象-
     */
    const val SDK_PARAMS = "sdk_params";

}
