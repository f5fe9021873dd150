/*
 * Declares ten write steps that an implementer performs against a Jackson JsonGenerator, two of
 * which take an index. The interface itself fixes no call order.
 */
package app.serial;

import com.fasterxml.jackson.core.JsonGenerator;

public interface JsonWritable {
    void writeHeader(JsonGenerator g);
    void writeFooter(JsonGenerator g);
    void writeBody(JsonGenerator g);
    void writeItem(JsonGenerator g);
    void writeEnd(JsonGenerator g);
    void writeField(JsonGenerator g, int idx);
    void writeNull(JsonGenerator g);
    void writeFlush(JsonGenerator g);
    void writeIndex(JsonGenerator g, int idx);
    void writeClose(JsonGenerator g);
}
