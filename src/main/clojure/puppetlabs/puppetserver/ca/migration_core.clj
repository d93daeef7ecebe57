;; Reads and writes the small passphrase file as UTF-8 text. Reading trims surrounding whitespace
;; and fails with a slingshot map when the path is not a regular file. Writing restricts the file
;; to its owner on POSIX file systems, both when creating it and again after writing, and silently
;; skips that step elsewhere.
(ns puppetlabs.puppetserver.ca.migration-core
  "Passphrase file helpers shared by the CA storage and migration code."
  (:require [clojure.string :as str]
            [puppetlabs.i18n.core :as i18n]
            [slingshot.slingshot :as sling])
  (:import (java.nio.file Files LinkOption Paths)
           (java.nio.file.attribute PosixFilePermissions)))

(defn read-passphrase-file
  "The trimmed content of the passphrase file at path; throws
   ::missing-passphrase-file when there is none."
  [path]
  ;; The empty varargs array is needed to call Paths/get from Clojure with a single path string.
  (let [p (Paths/get (str path) (into-array String []))]
    ;; With no LinkOption the check follows symlinks, so a link to a regular file is accepted while
    ;; a directory or missing path throws.
    (when-not (Files/isRegularFile p (into-array LinkOption []))
      (sling/throw+ {:kind ::missing-passphrase-file
                     :msg (i18n/trs "Passphrase file {0} does not exist." (str path))}))
    ;; Trimming removes the trailing newline that editors usually add.
    (str/trim (String. (Files/readAllBytes p) "UTF-8"))))

(defn write-passphrase!
  "Writes passphrase to path, readable and writable by the owner only where the
   file system is POSIX."
  [path passphrase]
  (let [p (Paths/get (str path) (into-array String []))]
    ;; A new file is created owner-only, so the passphrase is never readable by others.
    (when-not (Files/exists p (into-array LinkOption []))
      (try
        ;; Creating the file with owner-only permissions means it never exists with broader access,
        ;; even briefly.
        (Files/createFile p (into-array java.nio.file.attribute.FileAttribute
                                        [(PosixFilePermissions/asFileAttribute
                                           (PosixFilePermissions/fromString "rw-------"))]))
        ;; File systems without POSIX attributes reject the attribute here; the write below then
        ;; creates the file with default permissions.
        (catch UnsupportedOperationException _)))
    ;; With no OpenOptions Files/write creates the file if needed and truncates an existing one.
    (Files/write p (.getBytes (str passphrase) "UTF-8")
                 ^"[Ljava.nio.file.OpenOption;" (into-array java.nio.file.OpenOption []))
    (try
      ;; Also tightens permissions on a file that already existed, which the create step skipped.
      (Files/setPosixFilePermissions p (PosixFilePermissions/fromString "rw-------"))
      (catch UnsupportedOperationException _))
    nil))
