package launch

import flipboard.model.ConfigFirstLaunch
import flipboard.service.FlipboardManager
import json.JsonUtil

/** The first-launch config, read from its remote file (firstLaunch.json) as last fetched. */
object LengthenUrlSubject {
    @JvmStatic
    fun getConfigFirstLaunch(): ConfigFirstLaunch? {
        val remoteFile = FlipboardManager.instance.getRemoteCache("firstLaunch.json")
        return JsonUtil.fromJson(remoteFile.readContents(), ConfigFirstLaunch::class.java)
    }
}
