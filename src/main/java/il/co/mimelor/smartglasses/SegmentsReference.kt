package il.co.mimelor.smartglasses
