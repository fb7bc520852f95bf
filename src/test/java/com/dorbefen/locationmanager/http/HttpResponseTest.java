/*
 * Runs a table of status codes through HttpResponse.isSuccess. In the table, only 200, 201 and 204
 * count as success, and 0, 202, redirects and error codes do not.
 */
package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HttpResponseTest {
    @Test
    public void onlyOkCreatedAndNoContentSucceed() {
        int[] codes = {200, 201, 204, 0, 202, 301, 404, 500};
        // Kept in step with codes by index. The message names the status so a failure shows which
        // code broke.
        boolean[] success = {true, true, true, false, false, false, false, false};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("status " + codes[i], success[i], new HttpResponse(codes[i], null).isSuccess());
        }
    }
}
