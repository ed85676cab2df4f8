package fi.selbenix.booksappui.entitlements
