/*
 * Deserializes a JSON string into the GriffonResponse tree in one Jackson call.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon.parser;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon.response.GriffonResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class GriffonParser {

    public static GriffonResponse parse(String json) throws IOException {
        // A new ObjectMapper is made on each call; malformed JSON or a mismatched value type
        // surfaces as an IOException from readValue.
        ObjectMapper objectMapper = new ObjectMapper();
        GriffonResponse griffonResponse = objectMapper.readValue(json, GriffonResponse.class);
        return griffonResponse;
    }
}
