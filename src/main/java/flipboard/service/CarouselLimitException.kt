package flipboard.service

/** Thrown when adding a favorite fails because the home carousel is full. */
class CarouselLimitException(message: String) : Exception(message)
