/*
 * Sets custom field values on one project version through a server's REST API, driven by key=value
 * command-line arguments. main exchanges the API token for a bearer token and builds CustomField
 * entries from three comma-separated lists. It then resolves the project id, the version id, each
 * field's key id and, for DROPDOWN fields, the option id, and sends one PUT per field. InputInfo
 * holds the state that every step shares, and the call order matters because each request path
 * uses ids found by earlier steps. The HttpClient-based calls log failures and return null instead
 * of throwing.
 */
package com.telsarix.blackduck;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class InitCustomField {
    /**
     * Holds the arguments plus the ids resolved in main, which fills the fields step by step;
     * later steps read the earlier results.
     */
    public static class InputInfo {
        public String blackduckUrl;
        public String apiToken;
        public String bearerToken;
        public String project;
        public String version;
        public String projectId;
        public String versionId;
        /**
         * Starts empty; main replaces it with the list parsed from the arguments.
         */
        public List<CustomField> customFields = new ArrayList<CustomField>();
    }

    public static class CustomField {
        public String type;  // TEXT, DROPDOWN
        public String key;
        public String value;
        /**
         * keyId and valueId hold the last path segment of an href; valueId is only looked up for
         * DROPDOWN fields, so it stays null for TEXT.
         */
        public String keyId;
        public String valueId;
    }

    /**
     * The order below is required: the bearer token is used by every later request, versionId
     * needs projectId, option lookup needs keyId, and the PUT needs all of them.
     */
    public static void main(String[] args) throws Exception {
        InputInfo inputInfo = new InputInfo();
        
        Map<String, String> params = getParams(args);
        inputInfo.blackduckUrl = removeTrailingSlash(params.get("--blackduck.url"));
        inputInfo.apiToken = params.get("--blackduck.api.token");
        inputInfo.project = params.get("--detect.project.name");
        inputInfo.version = params.get("--detect.project.version");
        
        // comma-separated lists, matched by position
        String customfieldNames = params.get("--customfield.names.list");
        String customfieldValues = params.get("--customfield.values.list");
        String customfieldTypes = params.get("--customfield.types.list");

        System.out.printf("[LOG] --blackduck.url=%s\n", inputInfo.blackduckUrl);
        System.out.printf("[LOG] --blackduck.project.name=%s\n", inputInfo.project);
        System.out.printf("[LOG] --blackduck.project.version=%s\n", inputInfo.version);

        inputInfo.bearerToken = getBearerToken(inputInfo);

        // get 'keys', 'values' and 'types' from customfield.names.list, customfield.values.list and customfield.types.list
        inputInfo.customFields = getCustomFieldsFromParams(customfieldNames, customfieldValues, customfieldTypes);
        
        // A null project id is not checked here; the run continues with whatever the later
        // requests return.
        inputInfo.projectId = getProjectId(inputInfo);
        inputInfo.versionId = getVersionId(inputInfo);
        
        // get key ids of CustomFields
        inputInfo.customFields = getCustomFieldKeyIds(inputInfo);

        // get value ids of DROPDOWN CustomFields
        inputInfo.customFields = getCustomFieldValueIds(inputInfo);
        
        updateCustomFields(inputInfo);
    }
    
    private static String removeTrailingSlash(String url) {
        if (url != null && url.endsWith("/")) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Arguments without '=' are skipped, and a repeated key keeps its last value.
     */
    private static Map<String, String> getParams(String[] args) {
        Map<String, String> params = new HashMap<String, String>();
        for (String arg : args) {
            // The limit of 2 splits only at the first '=', so "--x=a=b" gives key "--x" and value
            // "a=b".
            String[] keyValue = arg.split("=", 2);
            if (keyValue.length == 2) {
                params.put(keyValue[0], keyValue[1]);
            }
        }
        return params;
    }

    private static List<CustomField> getCustomFieldsFromParams(String keys, String values, String types) {
        List<CustomField> customFields = new ArrayList<CustomField>();
        System.out.printf("[LOG] getCustomFieldsFromParmas() keys:%s, values:%s, types:%s\n", keys, values, types); 
        // The value list keeps trailing empty entries, so "A,B" with values "1," gives B the empty
        // value. All three lists must be present and at least as long as the key list.
        String[] keyArray = keys.split(",");
        String[] valueArray = values.split(",", -1);
        String[] typeArray = types.split(",");
        // The loop count comes from the keys alone, and keys.split drops trailing empty entries,
        // so "A,B," yields two fields; surplus values or types are ignored.
        int size = keyArray.length;
        for (int i = 0; i < size; i++) {
            CustomField customField = new CustomField();
            customField.key = keyArray[i];
            customField.value = valueArray[i];
            customField.type = typeArray[i];
            System.out.printf("[LOG] getCustomFieldsFromParmas() #%dth Customfields: key:%s, value:%s, type:%s \n", (i + 1), customField.key, customField.value, customField.type); 
            customFields.add(customField);
        }
        return customFields;
    }

    private static String getProjectId(InputInfo inputInfo) throws Exception {
        // URLEncoder uses form encoding, so a space becomes '+', e.g. "My App" is sent as
        // "My+App".
        String encodedProjectName = URLEncoder.encode(inputInfo.project, StandardCharsets.UTF_8.name());
        String queryUrl = inputInfo.blackduckUrl + "/api/projects?q=name:" + encodedProjectName;
        String response = httpGet(queryUrl, inputInfo.bearerToken);
        // The search matches names by substring, so the project id comes from the item whose
        // name equals the requested name exactly. The first such item wins.
        String projectId = null;
        for (JsonNode itemNode : new ObjectMapper().readTree(response).path("items")) {
            if (inputInfo.project.equals(itemNode.path("name").asText())) {
                // extractField works on the item's JSON text and returns what follows the first
                // "/api/projects/" up to the next quote, e.g. ".../api/projects/abc" gives "abc".
                projectId = extractField(itemNode.toString(), "_meta.href", "/api/projects/");
                break;
            }
        }
        if (projectId == null) {
            System.err.printf("[LOG] %s project not found.\n", inputInfo.project);
        }
        return projectId;
    }

    private static String getVersionId(InputInfo inputInfo) throws Exception {
        String encodedVersionName = URLEncoder.encode(inputInfo.version, StandardCharsets.UTF_8.name());
        // The version search is scoped to the project, so projectId must already be set.
        String versionApi = inputInfo.blackduckUrl + "/api/projects/" + inputInfo.projectId + "/versions?q=versionName:" + encodedVersionName;
        String response = httpGet(versionApi, inputInfo.bearerToken);    
        // As with projects, the exact versionName match is chosen inside extractVersionId.
        String versionId = extractVersionId(response, inputInfo);
        if (versionId == null) {
            System.err.printf("[LOG] %s version not found.\n", inputInfo.version);
        }
        return versionId;
    }

    /**
     * The ids are written into the existing CustomField objects, so the returned list is the same
     * list main already holds.
     */
    private static List<CustomField> getCustomFieldKeyIds(InputInfo inputInfo) {
        for (CustomField customField: inputInfo.customFields) {
            customField.keyId = getCustomFieldKeyId(inputInfo, customField);
        }
        return inputInfo.customFields;
    }

    private static String getCustomFieldKeyId(InputInfo inputInfo, CustomField customField) {
        String customFieldId = null;

        // Each call creates its own client, and the try-with-resources closes it after the
        // response is read.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet request = new HttpGet(inputInfo.blackduckUrl + "/api/projects/" + 
                inputInfo.projectId + "/versions/" + inputInfo.versionId + "/custom-fields");
            request.addHeader("Accept", "application/vnd.blackducksoftware.project-detail-5+json");
            request.addHeader("Authorization", "Bearer " + inputInfo.bearerToken);

            HttpResponse response = httpClient.execute(request);

            // Check the response status
            int statusCode = response.getStatusLine().getStatusCode();
            // Only status 200 is parsed; any other status logs the body and leaves the id null.
            if (statusCode == 200) {
                // Parse the response JSON
                String jsonResponse = EntityUtils.toString(response.getEntity());
                ObjectMapper objectMapper = new ObjectMapper();
                JsonNode rootNode = objectMapper.readTree(jsonResponse);
                JsonNode itemsNode = rootNode.path("items");
                for (JsonNode itemNode : itemsNode) {
                    String label = itemNode.path("label").asText();
                    // The label must equal the key exactly, and the first match wins; a key with
                    // no matching label keeps a null keyId.
                    if (customField.key.equals(label)) {
                        customFieldId = itemNode.path("_meta").path("href").asText();
                        // Taking the text after the last '/' turns an href ending in
                        // "/custom-fields/7" into "7".
                        customFieldId = customFieldId.substring(customFieldId.lastIndexOf("/") + 1);
                        System.out.println("[LOG] getCustomFieldKeyId() customFieldId: " + customFieldId);
                        break;
                    }
                }
            } else {
                System.out.println("[LOG] getCustomfieldId() Failed to authenticate. HTTP error code: " + statusCode);
                String responseBody = EntityUtils.toString(response.getEntity());
                System.out.println("[LOG] getCustomfieldId() Response body: " + responseBody);
            }
        } catch (Exception e) {
            // Any exception, including a network or JSON error, is printed and the method returns
            // null.
            e.printStackTrace();
        }

        return customFieldId;
    }

    /**
     * Unlike the HttpClient-based methods, this throws: HttpURLConnection.getInputStream raises an
     * IOException for error statuses, which propagates through getProjectId or getVersionId to
     * main.
     */
    private static String httpGet(String urlStr, String bearerToken) throws Exception {
        System.out.printf("[LOG] httpGet() %s\n", urlStr);

        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
        conn.setRequestProperty("Accept", "application/json");

        try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token, and an empty body yields "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    // 간단한 JSON 파싱 (외부 라이브러리 없이)
    private static String extractField(String json, String key, String prefixToRemove) {
        // Works on raw text rather than parsed JSON: it finds the first occurrence of the prefix
        // anywhere in the string and returns null when the prefix is absent.
        int idx = json.indexOf(prefixToRemove);
        if (idx == -1) return null;
        // The id ends at the next double quote after the prefix, which closes the JSON string
        // holding the href.
        int end = json.indexOf("\"", idx);
        return json.substring(idx + prefixToRemove.length(), end);
    }

    /**
     * Parses the version search response and returns the id of the first item whose versionName
     * equals the requested version exactly.
     */
    private static String extractVersionId(String json, InputInfo inputInfo) {
        String versionId = null;

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode = objectMapper.readTree(json);
            JsonNode itemsNode = rootNode.path("items");
            // A missing "items" field gives a MissingNode, which fails this check, so versionId
            // stays null.
            if (itemsNode.isArray()) {
                for (JsonNode versionNode : itemsNode) {
                    String version = versionNode.path("versionName").asText();
                    if (inputInfo.version.equals(version)) {
                        versionId = versionNode.path("_meta").path("href").asText();
                        // The id is the last path segment of the version href, e.g.
                        // ".../versions/42" gives "42".
                        versionId = versionId.substring(versionId.lastIndexOf("/") + 1);
        
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A malformed response is printed and the method returns null instead of throwing.
            e.printStackTrace();
        }
        return versionId;
    }

    /**
     * Exchanges the long-lived API token for a bearer token with a POST; the API token goes in the
     * Authorization header under the "token" scheme.
     */
    private static String getBearerToken(InputInfo inputInfo) {
        String bearerToken = null;

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost request = new HttpPost(inputInfo.blackduckUrl + "/api/tokens/authenticate");
            request.addHeader("Accept", "application/vnd.blackducksoftware.user-4+json");
            request.addHeader("Authorization", "token " + inputInfo.apiToken);
            
            HttpResponse response = httpClient.execute(request);

            // Check the response status
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                // Authentication successful

                // Parse the response JSON
                String jsonResponse = EntityUtils.toString(response.getEntity());
                ObjectMapper objectMapper = new ObjectMapper();
                JsonNode rootNode = objectMapper.readTree(jsonResponse);
                // path() never returns null, so a 200 response without bearerToken yields an empty
                // string rather than null.
                bearerToken = rootNode.path("bearerToken").asText();
            } else {
                System.out.println("[LOG] getBearerToken() Failed to authenticate. HTTP error code: " + statusCode);
                String responseBody = EntityUtils.toString(response.getEntity());
                System.out.println("[LOG] getBearerToken() Response body: " + responseBody);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bearerToken;
    }
    
    /**
     * The type comparison is case-sensitive, so only the exact string "DROPDOWN" triggers an
     * option lookup; every other field keeps a null valueId.
     */
    private static List<CustomField> getCustomFieldValueIds(InputInfo inputInfo) {
        for (CustomField customField: inputInfo.customFields) {
            System.out.println("[LOG] getCustomFieldValueIds() customField.type: " + customField.type);
            if (customField.type.equals("DROPDOWN")) {
                customField.valueId = getCustomFieldValueId(inputInfo, customField);
            }
        }

        return inputInfo.customFields;
    }

    private static String getCustomFieldValueId(InputInfo inputInfo, CustomField customField) {
        String customFieldValueId = null;

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            // The options endpoint is addressed by the field's keyId, so getCustomFieldKeyIds must
            // run before this method.
            HttpGet request = new HttpGet(inputInfo.blackduckUrl + "/api/custom-fields/objects/project-version/fields/" + 
                customField.keyId + "/options");
            request.addHeader("Accept", "application/json");
            request.addHeader("Authorization", "Bearer " + inputInfo.bearerToken);

            HttpResponse response = httpClient.execute(request);

            // Check the response status
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                // Parse the response JSON
                String jsonResponse = EntityUtils.toString(response.getEntity());
                ObjectMapper objectMapper = new ObjectMapper();
                JsonNode rootNode = objectMapper.readTree(jsonResponse);
                JsonNode itemsNode = rootNode.path("items");
                for (JsonNode itemNode : itemsNode) {
                    String label = itemNode.path("label").asText();
                    // The requested value is matched against each option's label exactly, and the
                    // first match supplies the option id.
                    if (customField.value.equals(label)) {
                        // get() returns null for a missing field, so the chained call throws. The
                        // catch below then leaves customFieldValueId null.
                        customFieldValueId = itemNode.get("_meta").get("href").asText();
                        customFieldValueId = customFieldValueId.substring(customFieldValueId.lastIndexOf("/") + 1);
                        System.out.println("[LOG] getCustomFieldValueId() customFieldValue: " + customFieldValueId);
                        break;
                    }
                }
            } else {
                System.out.println("[LOG] getCustomFieldValueId() Failed to authenticate. HTTP error code: " + statusCode);
                String responseBody = EntityUtils.toString(response.getEntity());
                System.out.println("[LOG] getCustomFieldValueId() Response body: " + responseBody);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return customFieldValueId;
    }

    /**
     * Fields are updated one at a time; updateCustomField catches its own exceptions, so one
     * failed PUT does not stop the rest.
     */
    private static void updateCustomFields(InputInfo inputInfo) {
        for (CustomField customField: inputInfo.customFields) {
            updateCustomField(inputInfo, customField);
        }
    }

    // Escapes backslashes, quotes and control characters so the value can be placed inside a JSON
    // string literal
    private static String escapeJson(String value) {
        // Null passes through unchanged.
        if (value == null) {
            return null;
        }
        // a"b\ becomes a\"b\\, and a newline or tab becomes \n or \t.
        return new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }

    /**
     * Builds the field's URL from projectId, versionId and keyId, then replaces its value list
     * with a single entry.
     */
    private static void updateCustomField(InputInfo inputInfo, CustomField customField) {
        String customfieldUrl = inputInfo.blackduckUrl + "/api/projects/" + 
                inputInfo.projectId + "/versions/" + inputInfo.versionId + "/custom-fields/" + customField.keyId;
        String value = null;
        // TEXT sends the value as given, DROPDOWN sends the full option URL built from keyId and
        // valueId, and any other type leaves value null.
        if (customField.type.equals("TEXT")) {
            value = customField.value;
        } else 
        if (customField.type.equals("DROPDOWN")) {
            value = inputInfo.blackduckUrl + "/api/custom-fields/objects/project-version/fields/" + customField.keyId + "/options/" + customField.valueId;
        }
        // Escaping keeps quotes or backslashes in a TEXT value from breaking the JSON; a null
        // value is formatted by %s as the text null.
        String body = String.format("{ \"values\": [ \"%s\" ] }", escapeJson(value));
                                
        System.out.println("[LOG] updateCustomField() customfieldUrl:" + customfieldUrl);

        System.out.println("[LOG] updateCustomField() body:" + body);

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPut request = new HttpPut(customfieldUrl);
            request.addHeader("Accept", "application/vnd.blackducksoftware.project-detail-5+json");
            request.addHeader("Content-Type", "application/vnd.blackducksoftware.project-detail-5+json");
            request.addHeader("Authorization", "Bearer " + inputInfo.bearerToken);

            // Set the request body
            StringEntity entity = new StringEntity(body, ContentType.APPLICATION_JSON);
            request.setEntity(entity);

            // Execute the request
            HttpResponse response = httpClient.execute(request);

            // Handle the response
            int statusCode = response.getStatusLine().getStatusCode();
            System.out.println("[LOG] updateCustomFields() Status: " + statusCode);

            // Only status 200 is reported as a change; any other status logs the response body.
            if (statusCode == 200) {
                System.out.println("[LOG] updateCustomField() Customfields changed");
            } else {
                System.out.println("[LOG] updateCustomField() Failed to authenticate. HTTP error code: " + statusCode);
                String responseBody = EntityUtils.toString(response.getEntity());
                System.out.println("[LOG] updateCustomField() Response body: " + responseBody);
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so the loop in updateCustomFields moves on to
            // the next field.
            e.printStackTrace();
        }
    }
}
