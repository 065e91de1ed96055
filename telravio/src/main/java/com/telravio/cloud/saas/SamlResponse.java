package com.telravio.cloud.saas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The container class representing the information
 * extracted from the IdP SAML Response
 *
 */
public class SamlResponse implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Class representing a SAML Attribute
   */
  public static class Attribute implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String nameFormat;
    private final String friendlyName;
    private final List<AttributeValue> values;
    private final List<String> stringValues;

    /**
     * @return the name
     */
    public String getName() {
      return name;
    }

    /**
     * @return the nameFormat
     */
    public String getNameFormat() {
      return nameFormat;
    }

    /**
     * @return the friendlyName
     */
    public String getFriendlyName() {
      return friendlyName;
    }

    /**
     * @return the values
     */
    public List<AttributeValue> getValues() {
      return values;
    }

    /**
     * @return the values as a list of strings
     */
    public List<String> getStringValues() {
      return stringValues;
    }

    /**
     * values must not be null: its size is read at once. The string view is built once and is
     * read-only.
     */
    protected Attribute(final String name, final String nameFormat,
        final String friendlyName, final List<AttributeValue> values) {
      this.name = name;
      this.nameFormat = nameFormat;
      this.friendlyName = friendlyName;
      this.values = Collections.unmodifiableList(values);

      // Example: values (f1,"a") and (f2,"b") give stringValues ["a","b"], in the same order.
      final List<String> strings = new ArrayList<String>(values.size());
      for (AttributeValue value : values) {
        strings.add(value.getValue());
      }
      this.stringValues = Collections.unmodifiableList(strings);
    }

    @Override
    public String toString() {
      // Multi-line form for logging, using the platform line separator.
      final String NL = System.getProperty("line.separator");
      final StringBuilder sb = new StringBuilder();
      sb.append("Attribute [").append(NL)
        .append("      name=").append(name).append(NL)
        .append("      nameFormat=").append(nameFormat).append(NL)
        .append("      friendlyName=").append(friendlyName).append(NL)
        .append("      values=[");
      // The constructor always sets values, so this check never fails.
      if (values != null) {
        for (AttributeValue value : values) {
          sb.append(NL).append("        ")
          .append(value.format).append(": ")
          .append(value.value);
        }
      }
      sb.append("]");
      return sb.toString();
    }
  }

  /**
   * Class representing a SAML Attribute Value
   */
  public static class AttributeValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String format;
    private final String value;

    public String getFormat() {
      return format;
    }

    public String getValue() {
      return value;
    }

    protected AttributeValue(final String format, final String value) {
      this.format = format;
      this.value = value;
    }

    @Override
    public String toString() {
      return "Value [format=" + format + ", value=" + value + "]";
    }
  }

  private final String nameid;
  private final String nameFormat;
  private final List<Attribute> attributes;

  public String getNameid() {
    return nameid;
  }

  public String getNameFormat() {
    return nameFormat;
  }

  public List<Attribute> getAttributes() {
    return attributes;
  }

  /**
   * attributes must not be null; the list is wrapped read-only, so later changes to it by the
   * caller still show through.
   */
  protected SamlResponse(final String nameid,
      final String nameFormat, final List<Attribute> attributes) {
    this.nameid = nameid;
    this.nameFormat = nameFormat;
    this.attributes = Collections.unmodifiableList(attributes);
  }

  /**
   * Gets the attribute object by the name
   *
   * @param attributeName the name of the attribute
   *
   * @return the attribute object
   */
  public Attribute getAttribute(final String attributeName) {
    for (Attribute attr : attributes) {
      if (attributeName.equals(attr.name)) {
        return attr;
      }
    }
    return null;
  }

  /**
   * Gets the attribute value(s) (particular SAML Attribute can have multiple
   *   values associated with it)
   *
   * @param attributeName the name of the SAML Attribute
   *
   * @return The values of the attribute (or null if attribute not found)
   */
  public List<String> getAttributeValues(final String attributeName) {
    // Same first-match rule as getAttribute; duplicate names after the first are never reached.
    for (Attribute attr : attributes) {
      if (attributeName.equals(attr.name)) {
        return attr.stringValues;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    final String NL = System.getProperty("line.separator");
    final StringBuilder sb = new StringBuilder();
    sb.append("SamlResponse [").append(NL)
      .append("  nameid=")
      .append(nameid).append(NL)
      .append("  nameFormat=").append(nameFormat).append(NL)
      .append("  attributes=");
    if (attributes != null) {
      for (Attribute attribute : attributes) {
        sb.append(NL).append("    ").append(attribute.toString());
      }
    } else {
      sb.append("null");
    }
    sb.append(NL).append("]");
    return sb.toString();
  }
}
