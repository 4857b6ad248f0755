package rs.paragraf.android.paragraflex.common.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Banner data read from the banner server. No field is read by the app yet, so every property of
 * the JSON is skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Banner {

}
