// Stand-in for DBFlow 1.x (com.raizlabs.android.dbflow; not served by any registry here): a type
// whose rows a ModelAdapter writes to and reads from its table.
package com.raizlabs.android.dbflow.structure;

public interface Model {
}
