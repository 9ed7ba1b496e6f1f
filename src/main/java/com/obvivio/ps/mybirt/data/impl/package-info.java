/**
 * Places every JAXB-bound class of this package in one namespace, qualifies all elements, and
 * writes that namespace as the default, with no prefix.
 */
@XmlSchema(namespace = "http://com.obvivio.ps", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(namespaceURI = "http://com.obvivio.ps", prefix = ""))
package com.obvivio.ps.mybirt.data.impl;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
