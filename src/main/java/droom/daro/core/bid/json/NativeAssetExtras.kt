package droom.daro.core.bid.json

import com.cynetia.rtbcore.json.JsonValue

/**
 * Builds the integer fields of native asset specs.
 */
object NativeAssetExtras {
    fun assetPair(name: String, value: Int): Pair<String, JsonValue> = name to JsonValue.JsonInt(value.toLong())
}
