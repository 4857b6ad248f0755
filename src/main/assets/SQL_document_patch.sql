# Upgrade of the document table to schema version 2 (RS database).
# One complete statement per line; lines starting with # are skipped.
# Version 2 adds the marked-text and correction addresses of a document.
ALTER TABLE `document` ADD COLUMN `MARKEDURL` text DEFAULT NULL;
ALTER TABLE `document` ADD COLUMN `MARKEDURLALT` text DEFAULT NULL;
ALTER TABLE `document` ADD COLUMN `CORRECTIONURL` text DEFAULT NULL;
ALTER TABLE `document` ADD COLUMN `CORRECTIONURLALT` text DEFAULT NULL;
