-- English -> Russian phrase book.
INSERT INTO SECTION VALUES
    (1, 0, 'Greetings', 'Saying hello and goodbye', 'Приветствия', 'Как поздороваться и попрощаться'),
    (2, 0, 'Travel', 'Getting around', 'Путешествия', 'В дороге'),
    (3, 2, 'At the airport', 'Flights and baggage', 'В аэропорту', 'Рейсы и багаж'),
    (4, 0, 'In a restaurant', 'Ordering food and paying', 'В ресторане', 'Заказ и оплата'),
    (5, 2, 'In town', 'Hotel and tickets', 'В городе', 'Гостиница и билеты');

INSERT INTO PHRASE VALUES
    (1, 'Hello!', 'хэлоу', 'Здравствуйте!', 'zdravstvuyte', 'hello', 'здравствуйте', 1),
    (2, 'Good morning!', 'гуд монинг', 'Доброе утро!', 'dobroye utro', 'good morning', 'доброе утро', 2),
    (3, 'Good evening!', 'гуд ивнинг', 'Добрый вечер!', 'dobryy vecher', 'good evening', 'добрый вечер', 3),
    (4, 'Goodbye!', 'гудбай', 'До свидания!', 'do svidaniya', 'goodbye', 'до свидания', 4),
    (5, 'Thank you!', 'сэнк ю', 'Спасибо!', 'spasibo', 'thank you', 'спасибо', 5),
    (6, 'How are you?', 'хау а ю', 'Как дела?', 'kak dela', 'how are you', 'как дела', 6),
    (7, 'Where is the hotel?', 'уэа из зэ хоутэл', 'Где гостиница?', 'gde gostinitsa', 'where is the hotel', 'где гостиница', 7),
    (8, 'How much is a ticket?', 'хау мач из э тикит', 'Сколько стоит билет?', 'skolko stoit bilet', 'how much is a ticket', 'сколько стоит билет', 8),
    (9, 'Where is the check-in desk?', 'уэа из зэ чек-ин деск', 'Где стойка регистрации?', 'gde stoyka registratsii', 'where is the check-in desk', 'где стойка регистрации', 9),
    (10, 'My flight is delayed.', 'май флайт из дилэйд', 'Мой рейс задерживается.', 'moy reys zaderzhivayetsya', 'my flight is delayed', 'мой рейс задерживается', 10),
    (11, 'Where is the baggage claim?', 'уэа из зэ бэгидж клэйм', 'Где выдача багажа?', 'gde vydacha bagazha', 'where is the baggage claim', 'где выдача багажа', 11),
    (12, 'A table for two, please.', 'э тэйбл фо ту, плиз', 'Столик на двоих, пожалуйста.', 'stolik na dvoikh, pozhaluysta', 'a table for two please', 'столик на двоих пожалуйста', 12),
    (13, 'The menu, please.', 'зэ мэнью, плиз', 'Меню, пожалуйста.', 'menyu, pozhaluysta', 'the menu please', 'меню пожалуйста', 13),
    (14, 'The bill, please.', 'зэ бил, плиз', 'Счёт, пожалуйста.', 'schyot, pozhaluysta', 'the bill please', 'счёт пожалуйста', 14),
    (15, 'A cup of coffee, please.', 'э кап ов кофи, плиз', 'Чашку кофе, пожалуйста.', 'chashku kofe, pozhaluysta', 'a cup of coffee please', 'чашку кофе пожалуйста', 15),
    (16, 'I am a vegetarian.', 'ай эм э веджетэриан', 'Я вегетарианец.', 'ya vegetarianets', 'i am a vegetarian', 'я вегетарианец', 16);

INSERT INTO SECTION_OF_PHRASE VALUES
    (1, 1), (1, 2), (1, 3), (1, 4), (1, 5), (1, 6),
    (5, 7), (5, 8),
    (3, 9), (3, 10), (3, 11),
    (4, 12), (4, 13), (4, 14), (4, 15), (4, 16);

INSERT INTO KEYWORD_OF_PHRASE VALUES
    ('hello', 1), ('здравствуйте', 1),
    ('morning', 2), ('утро', 2),
    ('evening', 3), ('вечер', 3),
    ('goodbye', 4), ('свидания', 4),
    ('thank', 5), ('спасибо', 5),
    ('how', 6), ('дела', 6),
    ('hotel', 7), ('гостиница', 7),
    ('ticket', 8), ('билет', 8),
    ('check-in', 9), ('регистрации', 9), ('регистрация', 9),
    ('flight', 10), ('рейс', 10),
    ('baggage', 11), ('багаж', 11), ('багажа', 11),
    ('table', 12), ('столик', 12),
    ('menu', 13), ('меню', 13),
    ('bill', 14), ('счёт', 14),
    ('coffee', 15), ('кофе', 15),
    ('vegetarian', 16), ('вегетарианец', 16);
