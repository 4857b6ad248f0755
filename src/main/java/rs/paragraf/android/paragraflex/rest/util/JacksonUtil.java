package rs.paragraf.android.paragraflex.rest.util;

import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/**
 * Static utility class that parses JSON into POJOs using the Jackson library.
 */
public class JacksonUtil {
    /**
     * One mapper shared by all callers; whatever is configured through getObjectMapper also
     * applies to getPOJOList.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    
    /**
     * Exposed method that parses JSON provided as JsonNode object
     * into type safe generic java.util.List<T> 
     * 
     * @param node provided JSON as JsonNode object
     * @param typeReference Jackson generics type safe interface descriptor
     * @return typesafe, as java.util.List<T>
     */
    public static <T> List<T> getPOJOList(JsonNode node, TypeReference<T> typeReference) {
    	try {
    		// The cast is unchecked, so typeReference must describe a List type.
    		return (List<T>) mapper.readValue(node.traverse(), typeReference);
    	} catch (Exception e) {
    		// Any parse failure is logged and rethrown unchecked, with the original exception as
    		// the cause.
    		Log.e("", "Failed to parse JSON list " + typeReference.getType(), e);
    		throw new RuntimeException(e);
    	}
    }
    
    public static ObjectMapper getObjectMapper() {
    	return mapper;
    }
}
