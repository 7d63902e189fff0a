/*
 * Configures a Jackson ObjectMapper in place: init turns off failure on unknown properties, reads
 * an empty string as a null object, and registers one module that pairs ColorSerializer with
 * ColorDeserializer, so a Color written by one reads back through the other.
 */
package at.faw.alfresco.ezuno.common.serialize;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.awt.Color;
import java.io.IOException;

/**
 * Sets up the {@link ObjectMapper}s that read the answers of the repository's REST services and
 * write the user's preferences: properties that a model does not declare are ignored, and colors
 * are written as "#RRGGBB" (or "#AARRGGBB" if not opaque).
 */
public class ObjectMapperSupport {

	private ObjectMapperSupport() {
	}

	public static void init(ObjectMapper mapper) {
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);

		SimpleModule module = new SimpleModule("ezuno");
		module.addSerializer(Color.class, new ColorSerializer());
		module.addDeserializer(Color.class, new ColorDeserializer());
		mapper.registerModule(module);
	}

	public static class ColorSerializer extends JsonSerializer<Color> {
		@Override
		public void serialize(Color value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			if (value.getAlpha() == 255) {
				// Masking with 0xFFFFFF drops the alpha byte, so opaque red (getRGB 0xFFFF0000)
				// writes "#FF0000".
				gen.writeString(String.format("#%06X", value.getRGB() & 0xFFFFFF));
			} else {
				// getRGB keeps alpha in the top byte, so half transparent red writes "#80FF0000".
				gen.writeString(String.format("#%08X", value.getRGB()));
			}
		}
	}

	/**
	 * Reads "#RRGGBB", "#AARRGGBB" or an RGB number.
	 */
	public static class ColorDeserializer extends JsonDeserializer<Color> {
		@Override
		public Color deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
			// A JSON integer is taken as RGB; Color(int) ignores its top byte, so the result is
			// opaque.
			if (p.currentToken() == JsonToken.VALUE_NUMBER_INT) {
				return new Color(p.getIntValue());
			}
			String text = p.getValueAsString();
			if (text == null || text.trim().isEmpty()) {
				return null;
			}
			String hex = text.trim();
			hex = hex.startsWith("#") ? hex.substring(1) : hex;
			try {
				// Parsed as a long because eight digits such as "80FF0000" exceed the int range;
				// the cast keeps the bits, and more than six digits means the first two are alpha.
				long value = Long.parseLong(hex, 16);
				return hex.length() > 6 ? new Color((int) value, true) : new Color((int) value);
			} catch (NumberFormatException e) {
				// Text that is not hex goes to Jackson's problem handling, which throws unless a
				// registered handler supplies a value.
				return (Color) ctxt.handleWeirdStringValue(Color.class, text, "not a color");
			}
		}
	}
}
