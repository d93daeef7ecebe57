;; Stand-in for the maker's i18n library (puppetlabs.i18n.core): no translation catalogues, only
;; message formatting. `trs` and `tru` format their message with java.text.MessageFormat, so
;; `{0}` placeholders take the arguments and `''` stands for a quote.
(ns puppetlabs.i18n.core
  (:import (java.text MessageFormat)))

(defn format-message
  "Formats `msg` with `args` the way MessageFormat does."
  [msg & args]
  (MessageFormat/format ^String msg (to-array args)))

(defmacro trs
  "Message for the system log, formatted with its arguments."
  [msg & args]
  `(format-message ~msg ~@args))

(defmacro tru
  "Message for the user, formatted with its arguments."
  [msg & args]
  `(format-message ~msg ~@args))
