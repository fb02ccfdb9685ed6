package com.draviza.sdk.analytics.model

object Environment : Trace() {

    // 类型: metadata
    // 描述: 标记当前设备是否被ROOT过
    var rooted = false

    // 类型: metadata
    // 描述: 游戏唯一标识
    var gameId = ""

    // 类型: metadata
    // 描述: 包标识
    var packageId = ""

    // 类型: metadata
    // 描述: 渠道
    var channel = ""

    // 类型: metadata
    // 描述: 包名
    var packageName = ""

    // 类型: metadata
    // 描述: 游戏客户端版本
    var clientVersion = ""

    // 类型: metadata
    // 描述: 游戏服务端版本
    var serverVersion = ""

    // 类型: metadata
    // 描述: BBSdk版本
    var sdkVersion = ""

    // 类型: metadata
    // 描述: Google Adv ID
    var adId = ""

    // 类型: metadata
    // 描述: 设备ID
    var deviceId = ""

    // 类型: metadata
    // 描述: 设备型号
    var deviceModel = ""

    // 类型: metadata
    // 描述: 分辨率
    var resolution = ""

    // 类型: metadata
    // 描述: 操作系统
    var os = ""

    // 类型: metadata
    // 描述: 操作系统版本号
    var osVersion = ""

    // 类型: metadata
    // 描述: 分销渠道
    var distributor = ""

    // 类型: metadata
    // 描述: mac地址
    var mac = ""

    // 类型: metadata
    // 描述: 网络类型
    var network = ""

    // 类型: metadata
    // 描述: 扩展数据
    var sdkExtProps = ""

    // 类型: metadata
    // 描述: 日志数据
    var log = ""
}
