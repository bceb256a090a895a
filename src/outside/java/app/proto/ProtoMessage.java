/*
 * Adds no behaviour and passes the given message straight to its superclass constructor.
 */
package app.proto;

import com.google.protobuf.C_2;
import com.google.protobuf.E;

public final class ProtoMessage extends C_2 {
    public ProtoMessage(E message) {
        super(message);
    }
}
