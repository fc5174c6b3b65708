# Test cards offered by the diagnostics, one section a card type
[Visa]
cardNumber=4005550000000001
expiryDate=3105
shortcutKey=V

[MasterCard]
cardNumber=5123456789012346
expiryDate=3105
shortcutKey=M
