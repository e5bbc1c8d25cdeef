package com.brariria.app.session

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

// Nullable list of AutoOption. With JSON, a value that can't be decoded as such a list
// yields null instead of failing.
internal object OptionsSerializer : KSerializer<List<AutoOption>?> {
    private val list = ListSerializer(AutoOption.serializer())
    override val descriptor = list.descriptor.nullable

    @Suppress("UNCHECKED_CAST")
    override fun serialize(encoder: Encoder, value: List<AutoOption>?) =
        encoder.encodeNullableSerializableValue(list, value)

    override fun deserialize(decoder: Decoder): List<AutoOption>? {
        // Only JSON can be read as a tree first; other formats have no fallback.
        val json = decoder as? JsonDecoder
            // Non-JSON decoders: decode as-is and let a failure propagate.
            ?: return decoder.decodeNullableSerializableValue(list)
        // Reading the element consumes the value even if it later fails to decode, so the decoder
        // stays positioned after it.
        val element = json.decodeJsonElement()
        return try {
            // Decoding from the tree keeps a bad list from corrupting the surrounding object's
            // parse.
            json.json.decodeFromJsonElement(
                list, element,
            )
        } catch (_: SerializationException) {
            // Not a list of known options: no timer.
            null
        } catch (_: IllegalArgumentException) {
            // Invalid option value: no timer.
            null
        }
    }
}
