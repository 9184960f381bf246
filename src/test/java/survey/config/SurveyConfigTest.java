/*
 * Checks that SurveyConfig.Builder refuses only an empty API key. A single space is accepted and
 * kept as given, autoShow is kept, and testMode is null when unset.
 */
package survey.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SurveyConfigTest {

    @Test
    public void buildRejectsOnlyAnEmptyKey() {
        try {
            new SurveyConfig.Builder("").build();
            fail();
        } catch (IllegalArgumentException expected) {
        }
        SurveyConfig config = new SurveyConfig.Builder(" ").setAutoShow(true).build();
        assertEquals(" ", config.getApiKey());
        assertTrue(config.isAutoShow());
        assertNull(config.getTestMode());
    }
}
