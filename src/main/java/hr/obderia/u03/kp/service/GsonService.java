/*
 * Supplies a RoboSpice Gson service whose RestTemplate parses JSON with a Gson instance that reads
 * Date fields from numbers. createRestTemplate builds that Gson with the shared static date
 * deserializer, wraps it in a GsonHttpMessageConverter and appends it to the template's own
 * converters before returning the template.
 */
package hr.obderia.u03.kp.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.octo.android.robospice.GsonSpringAndroidSpiceService;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class GsonService extends GsonSpringAndroidSpiceService {

    @Override
    public RestTemplate createRestTemplate() {
        final RestTemplate restTemplate = new RestTemplate();

        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, deserializer)
                .create();

        final GsonHttpMessageConverter converter = new GsonHttpMessageConverter(gson);
        final List<HttpMessageConverter<?>> listHttpMessageConverters = restTemplate.getMessageConverters();

        // The converter goes at the end of the list, so converters already in the template are
        // offered a response first and this one is used only when none of them can read it.
        listHttpMessageConverters.add(converter);
        restTemplate.setMessageConverters(listHttpMessageConverters);

        return restTemplate;
    }

    // Dates arrive as epoch milliseconds
    private static final JsonDeserializer<Date> deserializer = new JsonDeserializer<Date>() {

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // A number such as 1000 becomes a Date one second after the epoch; a JSON value that
            // is not a number makes getAsLong throw rather than giving null.
            return json == null ? null :new Date(json.getAsLong());
        }
    };
}
