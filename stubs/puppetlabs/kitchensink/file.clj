;; Stand-in for kitchensink's file helpers (puppetlabs.kitchensink.file): only `str->path` and
;; `nofollow-links`.
(ns puppetlabs.kitchensink.file
  (:import (java.nio.file LinkOption Path Paths)))

(defn str->path
  "Returns the java.nio.file.Path of the string `s`."
  ^Path [^String s]
  (Paths/get s (make-array String 0)))

(def nofollow-links
  "LinkOption array asking file operations not to follow symbolic links."
  (into-array LinkOption [LinkOption/NOFOLLOW_LINKS]))
