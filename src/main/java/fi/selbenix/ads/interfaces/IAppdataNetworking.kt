package fi.selbenix.ads.interfaces

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory

/**
 * The ads side's networking: it makes downloads and runs them.
 */
interface IAppdataNetworking : UrlDownloadFactory, IUrlDownloadQueue
