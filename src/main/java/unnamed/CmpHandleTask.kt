/*
 * Wraps a config so a later suspend call can run MSPA handling when mode is 0 and GBC handling
 * otherwise.
 */
package unnamed

import com.inmobi.cmp.ChoiceCmp

class CmpHandleTask(
    private val config: PortalConfig,
    private val mode: Byte
) {

    suspend fun run() {
        if (mode == 0.toByte()) {
            ChoiceCmp.handleMSPA(config)
        } else {
            ChoiceCmp.handleGBC(config)
        }
    }
}
