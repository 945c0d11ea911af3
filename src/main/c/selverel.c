/* The app's native image library: see the issue on libselverel. */
#include <jni.h>
