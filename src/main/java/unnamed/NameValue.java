/*
 * Plain holder for a name, its value, and an immediate-write flag.
 */
package unnamed;

public class NameValue {
    public String name;
    public String value;
    public boolean immediateWrite;
}
