/*
 * Names the Unicode normalization applied to strings; every constant except NONE delegates to
 * StringUtil.normalize with its Normalizer form.
 */
package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.common.support.StringUtil;
import at.faw.application.support.Platform;

import java.text.Normalizer;

public enum NormalizationStrategy {
  NONE {
    public String normalize(String value) {
      // Returns the argument itself, null included.
      return value;
    }
  },
  AUTO {
    public String normalize(String value) {
      // Picks NFD on macOS and NFC on any other platform, deciding again on each call.
      return StringUtil.normalize(value, Platform.isMacOSX() ? Normalizer.Form.NFD : Normalizer.Form.NFC);
    }
  },
  NFD {
    public String normalize(String value) {
      return StringUtil.normalize(value, Normalizer.Form.NFD);
    }
  },
  NFC {
    public String normalize(String value) {
      return StringUtil.normalize(value, Normalizer.Form.NFC);
    }
  },
  NFKD {
    public String normalize(String value) {
      return StringUtil.normalize(value, Normalizer.Form.NFKD);
    }
  },
  NFKC {
    public String normalize(String value) {
      return StringUtil.normalize(value, Normalizer.Form.NFKC);
    }
  };

  public abstract String normalize(String value);
}
