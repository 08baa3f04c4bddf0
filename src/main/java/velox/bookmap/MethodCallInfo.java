/*
 * Holds the five parts of a bytecode method-call instruction as public mutable fields, so a
 * rewriter can change the opcode, owner, name, descriptor or interface flag in place, and compares
 * two such records field by field.
 */
package velox.bookmap;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class MethodCallInfo {

  public int opcode;
  public String owner;
  public String name;
  public String descriptor;
  public boolean isInterface;
  
  public MethodCallInfo(int opcode, String owner, String name, String desc, boolean itf) {
    super();
    this.opcode = opcode;
    this.owner = owner;
    this.name = name;
    this.descriptor = desc;
    this.isInterface = itf;
  }
  
  /**
   * Copies every field, letting a caller keep a snapshot to compare against after rewriters have
   * edited the original.
   */
  public MethodCallInfo(MethodCallInfo other) {
    this(other.opcode, other.owner, other.name, other.descriptor, other.isInterface);
  }

  @Override
  public int hashCode() {
    HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
    hashCodeBuilder.append(opcode);
    hashCodeBuilder.append(owner);
    hashCodeBuilder.append(name);
    hashCodeBuilder.append(descriptor);
    hashCodeBuilder.append(isInterface);
    return hashCodeBuilder.build();
  }
  
  @Override
  public boolean equals(Object other) {
    // Requires exactly the same class and then compares all five fields; a null argument gives
    // false.
    if (other == null || other.getClass() != getClass()) {
      return false;
    }
    MethodCallInfo otherInfo = (MethodCallInfo) other;
    EqualsBuilder equalsBuilder = new EqualsBuilder();
    equalsBuilder.append(opcode, otherInfo.opcode);
    equalsBuilder.append(owner, otherInfo.owner);
    equalsBuilder.append(name, otherInfo.name);
    equalsBuilder.append(descriptor, otherInfo.descriptor);
    equalsBuilder.append(isInterface, otherInfo.isInterface);
    return equalsBuilder.build();

  }
}
