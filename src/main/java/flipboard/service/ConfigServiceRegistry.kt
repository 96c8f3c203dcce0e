/*
 * Holds the allowed config services, indexed by id and by content domain, parsed from the remote
 * services.json cache. On first access the init block parses the cached copy, then subscribes so
 * that each cache update is parsed again. Each parse builds fresh maps and swaps both in, and
 * readers get empty maps until a parse succeeds.
 */
package flipboard.service

import flipboard.model.ConfigService
import flipboard.model.ConfigServices
import helpers.VersionUtils
import json.JsonUtil

object ConfigServiceRegistry {
    private var servicesByIdValue: Map<String, ConfigService>? = null
    private var servicesByDomainValue: Map<String, ConfigService>? = null

    @JvmStatic
    val servicesById: Map<String, ConfigService>
        get() = servicesByIdValue ?: emptyMap()

    @JvmStatic
    val servicesByDomain: Map<String, ConfigService>
        get() = servicesByDomainValue ?: emptyMap()

    private val ignoredServiceIds = listOf("apple", "facebook", "googleplus")

    private fun parseServices(cache: RemoteFile) {
        // If the file is missing or does not parse, the current maps stay as they are.
        val data = cache.readContents() ?: return
        val configServices = JsonUtil.fromJson(data, ConfigServices::class.java) ?: return
        val servicesById = mutableMapOf<String, ConfigService>()
        val servicesByDomain = mutableMapOf<String, ConfigService>()
        for (service in configServices.services) {
            if (!isServiceAllowed(service)) {
                continue
            }
            val localId = service.id
            servicesById[localId] = service
            // A domain listed by several services maps to the last of them, and a repeated id
            // likewise keeps the last service.
            service.contentDomainURLs?.forEach { p ->
                servicesByDomain[p] = service
            }
        }
        this.servicesByIdValue = servicesById
        this.servicesByDomainValue = servicesByDomain
    }

    /**
     * Ignored ids are rejected before the version check. A service with no minimum version is
     * allowed; otherwise the result of VersionUtils.isAtLeast decides.
     */
    @JvmStatic
    fun isServiceAllowed(configService: ConfigService): Boolean {
        val androidVersionString = configService.minAndroidVersion
        if (ignoredServiceIds.contains(configService.id)) {
            return false
        }
        if (androidVersionString != null) {
            return VersionUtils.isAtLeast("4.3.18", androidVersionString)
        }
        return true
    }

    init {
        val cache = FlipboardManager.instance.getRemoteCache("services.json")
        parseServices(cache)
        cache.getObservable().doOnNext { parseServices(it) }.subscribe()
    }
}
